package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Template-side description of one job: the job content plus its order, recurrence and flags. The
 * optional flag starts false and addedDefault starts true.
 */
public class JobSpecification implements Serializable{

	
    private Long jobTemplateId;
    private Long orderedIndex;
    private Job jobContent;
    private List<RecurringInterval> recurringIntervals;
    private String title;
    private boolean optional;
    private boolean addedDefault = true;

	public JobSpecification() {
	}

	/**
	 * @return the jobTemplateId
	 */
	public Long getJobTemplateId() {
		return jobTemplateId;
	}

	/**
	 * @param jobTemplateId the jobTemplateId to set
	 */
	public void setJobTemplateId(Long jobTemplateId) {
		this.jobTemplateId = jobTemplateId;
	}

	/**
	 * @return the orderedIndex
	 */
	public Long getOrderedIndex() {
		return orderedIndex;
	}

	/**
	 * @param orderedIndex the orderedIndex to set
	 */
	public void setOrderedIndex(Long orderedIndex) {
		this.orderedIndex = orderedIndex;
	}

	/**
	 * @return the jobContent
	 */
	public Job getJobContent() {
		return jobContent;
	}

	/**
	 * @param jobContent the jobContent to set
	 */
	public void setJobContent(Job jobContent) {
		this.jobContent = jobContent;
	}

    /** Returns jobContent or creates it if not yet existing,
     * in which case content.template is set to true.
     */
    public Job content() {
        if (jobContent == null) {
            jobContent = new Job();
            jobContent.setTemplate(true);
        }
        return jobContent;
    }

	/**
	 * @return the recurringIntervals
	 */
	public List<RecurringInterval> getRecurringIntervals() {
		return recurringIntervals;
	}

	/**
	 * @param recurringIntervals the recurringIntervals to set
	 */
	public void setRecurringIntervals(List<RecurringInterval> recurringIntervals) {
		this.recurringIntervals = recurringIntervals;
	}

    /** Returns recurringIntervals.get(0) and creates if not yet exists */
    public RecurringInterval firstRecurringInterval() {
        // Creates the list, and a first entry if none exists, so the call never returns null. It
        // can grow an empty list given to setRecurringIntervals, because that list is the same
        // object and not a copy.
        if (recurringIntervals == null) {
            recurringIntervals = new ArrayList<RecurringInterval>();
        }
        if (recurringIntervals.isEmpty()) {
            recurringIntervals.add(new RecurringInterval());
        }
        return recurringIntervals.get(0);
    }

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the optional
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * @param optional the optional to set
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * @return the addedDefault
	 */
	public boolean isAddedDefault() {
		return addedDefault;
	}

	/**
	 * @param addedDefault the addedDefault to set
	 */
	public void setAddedDefault(boolean addedDefault) {
		this.addedDefault = addedDefault;
	}

}
