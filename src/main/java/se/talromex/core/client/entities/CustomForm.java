package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A form: a titled list of custom fields, either a template or a filled-in instance that may be
 * linked to a job. Every new instance gets a random uuid, so a form made from a template can be
 * saved under its own uuid before the server has given it an id.
 */
public class CustomForm implements Serializable {

	/**
	 * Templates are DRAFT or PUBLISHED; filled-in forms go STARTED, COMPLETE, SIGNED_OFF.
	 */
	public static enum State {
		DRAFT, PUBLISHED, STARTED, COMPLETE, SIGNED_OFF
	}

	private Long id;
	private String uuid = UUID.randomUUID().toString();
	private Long fromTemplateId;
	private Long groupId;
	private String title;
	private String description;
	private String instructions;
	private List<CustomField> fields = new ArrayList<>();
	private State state;
	private Date stateTimeStamp;

	private Long jobId;
	private String jobUuid;
	private Long jobNo;
	private String jobTitle;

	public CustomForm() {
	}

	/**
	 * A new form from a template: it keeps the template's group, texts and a copy of each field,
	 * records the template's id as fromTemplateId, and gets its own uuid, no id and no state.
	 */
	public CustomForm(CustomForm template) {
		this.fromTemplateId = template.getId();
		this.groupId = template.getGroupId();
		this.title = template.getTitle();
		this.description = template.getDescription();
		this.instructions = template.getInstructions();
		if (template.getFields() != null) {
			for (CustomField field : template.getFields()) {
				this.fields.add(new CustomField(field));
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getFromTemplateId() {
		return fromTemplateId;
	}

	public void setFromTemplateId(Long fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public List<CustomField> getFields() {
		return fields;
	}

	public void setFields(List<CustomField> fields) {
		this.fields = fields;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getStateTimeStamp() {
		return stateTimeStamp;
	}

	public void setStateTimeStamp(Date stateTimeStamp) {
		this.stateTimeStamp = stateTimeStamp;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

	public Long getJobNo() {
		return jobNo;
	}

	public void setJobNo(Long jobNo) {
		this.jobNo = jobNo;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

}
