/*
 * Client-side, serializable model of one job. It holds the job's schedule, destinations, assigned
 * resources, customer, asset, order, project, forms, custom fields and invoicing figures, mostly
 * as plain properties. Several values are derived from these fields: published, active and late
 * status use the declaration order of WorkState and WorkResourceState, and determineState combines
 * the states of all resources into one job state. The resource helpers look up, reuse or append
 * JobResource slots in list order. Two jobs count as equal by uuid while either one lacks an id,
 * and by id otherwise.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import se.talromex.common.CustomFieldType;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

/**
 * Some collections (destinations, workItems, resources, events and the field-name lists) start as
 * null and are created by the add methods. Others (documents, contacts, items, customFields,
 * forms, labels, followers) start as empty lists, although their setters may still store null.
 */
public class Job implements Serializable {

  /**
   * Generated when the object is built, so an unsaved job already has a value that equals and
   * hashCode can compare before the server gives it an id; setUuid overwrites it.
   */
  private String uuid = UUID.randomUUID().toString();
  private Long id;
  
  /**
   * Compared with detailVersion in haveDetails; details count as current only while detailVersion
   * is at least this value.
   */
  private int version;
  private int detailVersion;
  
  private Date lastModified;
  
  private Long fromTemplateId;
  
  private String title;
  private String titleTemplate;
  private String description;
  
  /**
   * Order matters: getNextDestination and getPreviousDestination walk this list by index, and
   * getRouteDescription treats index 0 differently from the rest.
   */
  private List<Destination> destinations;
  
  /**
   * Several checks compare ordinals (published, active, late, determineState), so they depend on
   * the order in which WorkState declares its constants.
   */
  private WorkState state;
  private WorkState finalState;
  
  private Date startTime;
  private Date endTime;
  
  private Date startedTimeStamp;
  private Date endedTimeStamp;
	private Date creationTimeStamp;
  private Long creatorId;
  private String creatorFullName;
  
  /**
   * When set, late and resourceIsLate add a grace period of 86400000 ms (24 hours) to the end time
   * or start time before calling the job late.
   */
  private boolean allDay;
  
  private List<WorkItem> workItems;
  
  private List<JobEvent> events;
  
	/**
	 * Treated as minutes: the late checks multiply it by 60000, so 90 gives 5,400,000 ms after
	 * startTime. A value of 0 turns the duration check off.
	 */
	private int duration;
  
  private Long activityId;
  private String activityName;
  
  private Long assetId;
  private String assetUuid;
  private String assetNo;
  private String assetName;
  
  private Long customerId;
  private String customerUuid;
  private Long customerProjectId;
  private String customerProjectUuid;
  private String customerName;
  private String customerProjectName;
  private Long customerNo;
  private Long customerProjectNo;
  private String customerNoText;
  private String customerProjectNoText;
  private String customerProjectReferenceNo;
  
  /**
   * Null until a resource is added or set; determineState returns the stored state unchanged while
   * this is null.
   */
  private List<JobResource> resources;
  /**
   * When false, the scheduling and assignment lookups create one blank resource if the list is
   * empty. When true, an empty list still counts as having room in hasUnassignedResource.
   */
  private boolean autoAddResources;
  private boolean selfScheduled;
  
  private Long groupId;
  private String groupUuid; // group_id translated to uuid
  private String groupName; // group_id translated to name
  private String groupPrefix;
  
  /**
   * Defaults to true. When false, the late checks skip their last, start-time rule, so only the
   * end-time and duration rules can mark the job late.
   */
  private boolean stateTracked = true;
  private boolean transitStatesUsed;
  private boolean workDescriptionCopiedToReport;
  private boolean toBeReported = true;
  private boolean multipleReports;
	private boolean itemDeliveryChecked;
  
  private List<String> excludedFields;

  private List<String> internalFields;
  
  private List<String> requiredFields;
  
  private Signature signature;
  
  /**
   * Starts as an empty list; addDocument recreates it if setDocuments stored null.
   */
  private List<Document> documents = new ArrayList<>();
  
  private List<Contact> contacts = new ArrayList<>();
  
  private boolean discrepancy;
  private boolean unconfirmedDiscrepancy;
  
  private Long projectId;
  private String projectUuid;
  private Long projectNo;
  private String projectTitle;
  
  private Long orderId;
  private Long orderNo;
  private String orderUuid;
  private String orderTitle;
  private Long ordererId;
  private String ordererFullName;
  
  private String orderReferenceNo;
  private String orderOrdererUserName;
  private String orderOrdererFullName;
  private Long orderOrdererId;

  private Long routeId;
  private String routeUuid;
  private String routeTitle;
  
  private Long jobNo;

  /**
   * Report items; resetInvoicedAmounts clears the invoiced amount only on those flagged as
   * article-invoiced.
   */
  private List<WorkReportItem> items = new ArrayList<>();

  /**
   * Looked up by name through getCustomField, and replaced in place or appended by putCustomField,
   * so insertion order is kept.
   */
  private List<CustomField> customFields = new ArrayList<>();

  /**
   * Form slots filled by attachForm and emptied or removed by detachFormByUuid, depending on
   * whether a slot comes from a template.
   */
  private List<JobCustomForm> forms = new ArrayList<>();

  private Long workReportTemplateId;
  private String workReportTemplateUuid;
  
  /**
   * Defaults to true, like toBeReported and stateTracked; the other boolean flags default to
   * false.
   */
  private boolean toBeInvoiced = true;
  private Date invoicedTimeStamp;
  private Long invoicedById;
  private Long invoiceId;
  private Date attestedTimeStamp;
  private Long attestedById;
  private String attestedByFullName;
  
	private boolean template;
	
	private boolean deleted;
	
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long fetchTimestamp;

	private Priority priority;

	private String currency;
  private Double totalWeight;
  private Double totalDistance;
  private Integer totalInvoicedPrice;
  private Integer totalInvoicedCost;
  private Integer totalPrice;
  private Boolean totalPriceComplete;
  private Integer pendingInvoicingPrice;
  private Integer totalCost;
  private Boolean totalCostComplete;
  private Integer itemWeight;
  private Integer itemInvoicedWeight;
  private Boolean pendingInvoicingPriceComplete;
  
  private List<String> labels = new ArrayList<>();
  private String referenceNo;
  private List<Follower> followers = new ArrayList<>();

	private String meta;
	
	private ContractSupplierInfo contractInfo;
	
	private Boolean hasDocuments;
	
	private CSATInfo csatInfo;

	private boolean sendDeliveryNotification;

	private List<BookingRequest> bookingRequests;

  /**
   * True for every state at or after PUBLISHED in enum order except CLOSED; a null state gives
   * false.
   */
  public boolean published() {
    return state != null && state.ordinal() >= WorkState.PUBLISHED.ordinal() &&
        state != WorkState.CLOSED;
  }
  
  /**
   * True only for states strictly between SCHEDULED and FINISHED in enum order, so both SCHEDULED
   * and FINISHED themselves give false.
   */
  public boolean active() {
    return state != null && state.ordinal() > WorkState.SCHEDULED.ordinal() &&
      state.ordinal() < WorkState.FINISHED.ordinal();
  }

  /**
   * True as soon as one destination has a non-null location that reports itself valid. A null list
   * gives false, and each entry in the list is expected to be non-null.
   */
  public boolean hasDestinationWithValidLocation() {
    if (destinations == null) return false;
    for(Destination dest : destinations) {
      if (dest.getLocation() != null && dest.getLocation().valid()) return true;
    }
    return false;
  }

  /**
   * Looks only at work items held by destinations; items on the job's own workItems list are not
   * considered here.
   */
  public boolean destinationsHaveWorkItems() {
    if (destinations == null) return false;
    for(Destination dest : destinations) {
      if (dest.getWorkItems() != null && !dest.getWorkItems().isEmpty()) return true;
    }
    return false;
  }

  /**
   * Applies three rules in order to the current clock, but only to published jobs. Example with
   * allDay false: endTime 10:00 and a clock of 10:01 gives late. With no endTime, a start of 08:00
   * and a duration of 90 the job is late after 09:30. Failing those, a state-tracked job still
   * below IN_TRANSIT is late once its start time has passed.
   */
  public boolean late() {
    if (!published()) return false;
    // A finished job, or any state after FINISHED, is never late. This check also keeps the state
    // dereference below from seeing null, because published() already rejected a null state.
    if (state.ordinal() >= WorkState.FINISHED.ordinal()) return false;
    // all-day jobs are late only after the whole day has passed
    if (endTime != null && System.currentTimeMillis() > endTime.getTime() + (allDay?86400000:0)) {
      return true;
    }
    // The duration rule runs only without an end time and only for jobs that are not all-day, so
    // an all-day job with just a start time relies on the last rule.
    if (!allDay && (endTime == null && startTime != null && duration > 0 &&
      System.currentTimeMillis() > startTime.getTime() + duration * 60000L)) {
      return true;
    }
    // Once the job is in transit or further along, the start-time rule no longer applies; the
    // end-time and duration rules above have already run regardless of state.
    if (stateTracked && state.ordinal() >= WorkState.IN_TRANSIT.ordinal()) return false;
    // Late once the start time has passed; an all-day job gets the whole day, so a start at 00:00
    // becomes late only after 00:00 the next day.
    return stateTracked && (startTime != null && System.currentTimeMillis() >
        startTime.getTime() + (!allDay?0:86400000));
  }

  /**
   * Same three rules as late, but judged on the given resource's own state and without the
   * published check. Finished, later or declined resources are never late. The resource and its
   * state must be non-null, because ordinal() is read at once.
   */
  public boolean resourceIsLate(JobResource resource) {
    if (resource.getState().ordinal() >= WorkResourceState.FINISHED.ordinal() ||
      WorkResourceState.DECLINED.equals(resource.getState())) return false;
    if (endTime != null && System.currentTimeMillis() > endTime.getTime() + (allDay?86400000:0)) {
      return true;
    }
    if (!allDay && (endTime == null && startTime != null && duration > 0 &&
      System.currentTimeMillis() > startTime.getTime() + duration * 60000L)) {
      return true;
    }
    // A resource already in transit or further along is not late by start time alone.
    if (stateTracked && resource.getState().ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) return false;
    return stateTracked && (startTime != null && System.currentTimeMillis() >
      startTime.getTime() + (!allDay?0:86400000));
  }

  /**
   * Stores the value from determineState, which falls back to the current state in the cases it
   * does not derive.
   */
  public void updateDeterminedState() {
    WorkState determinedState = determineState();
    if (state == null || determinedState != state) {
      state = determinedState;
    }
  }

  /**
   * Leaves the state unchanged when it is null, DRAFT or CLOSED, when there is no resource list,
   * or when the job is past SCHEDULED but no resource is assigned. Otherwise it gathers each
   * resource's state in list order and lets WorkState combine them; an empty but non-null list
   * passes an empty list.
   */
  public WorkState determineState() {
    if (state == null || state == WorkState.DRAFT ||
      state == WorkState.CLOSED || resources == null ||
      (state.ordinal() > WorkState.SCHEDULED.ordinal() && !hasAssignedResource())) return state;
    List<WorkResourceState> resourceStates = new ArrayList<>();
    for(JobResource resource : resources) {
      resourceStates.add(resource.getState());
    }
    return WorkState.collectStateFromResourceStates(resourceStates);
  }

  /**
   * Only items flagged as article-invoiced lose their invoiced amount; every other item keeps its
   * value. A null list is ignored.
   */
  public void resetInvoicedAmounts() {
    if (items != null) {
      for (WorkReportItem item : items) {
        if (item.isArticleInvoiced()) {
          item.setInvoicedAmount(null);
        }
      }
    }
  }
  
	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * @return the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(int version) {
    this.version = version;
  }

  public int getDetailVersion() {
    return detailVersion;
  }

  public void setDetailVersion(int detailVersion) {
    this.detailVersion = detailVersion;
  }

  /**
   * All three conditions must hold. Example: version 5 and detailVersion 4 gives false even when
   * events are loaded, because the loaded details are older than the job.
   */
  public boolean haveDetails() {
    return events != null && !events.isEmpty() && detailVersion >= version;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public Long getFromTemplateId() {
		return fromTemplateId;
	}

	public void setFromTemplateId(Long fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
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
   * Falls back to a generated title only when the stored title is null or empty; the stored title
   * field itself is never changed.
   */
  public String getTitleExtended() {
    String defaultTitle = getTitle();
    if (defaultTitle == null || defaultTitle.length() == 0) {
      defaultTitle = createTitle();
    }
    return defaultTitle;
  }

  /**
   *
   * @return The first found automatically created title from order, asset, customer, project, activity, route or work item.
   */
  public String createTitle() {
    String title;
    // The branches are tried in this order and the first match wins, so an order title hides every
    // other source.
    if (getOrderTitle() != null && getOrderTitle().length() > 0) {
      title = getOrderTitle();
    }
    else if (getAssetName() != null) {
      // The asset branch needs a name; a number alone is not enough. Example: number "A12", name
      // "Pump", activity "Service" gives "Service: A12 - Pump".
      title = (getAssetNo() != null ? getAssetNo() + " - " : "") + getAssetName();
      if (getActivityName() != null) title = getActivityName() + ": " + title;
    }
    else if (getCustomerName() != null) {
      title = getCustomerName();
      if (getActivityName() != null) title = getActivityName() + ": " + title;
      // Example: customer "Shop", activity "Service", project number 42, project name "Roof"
      // builds "Shop", then "Service: Shop", then "Service: Shop:", then "Service: Shop: 42", then
      // "Service: Shop: 42 Roof".
      if (getCustomerProjectNo() != null || getCustomerProjectName() != null) title += ":";
      if (getCustomerProjectNo() != null) {
        title += " " + getCustomerProjectNo();
      }
      if (getCustomerProjectName() != null) title += " " + getCustomerProjectName();
    }
    else if (getActivityName() != null) {
      title = getActivityName();
    }
    else if (getRouteDescription() != null && getRouteDescription().length() > 0) {
      title = getRouteDescription();
    }
    else if (getWorkItems() != null && !getWorkItems().isEmpty() && getWorkItems().get(0).getDescription() != null) {
      title = getWorkItems().get(0).getDescription();
    }
    else {
      // An empty string rather than null, so callers can append to or measure the result without a
      // null check.
      title = "";
    }
    return title;
  }

  public String getTitleTemplate() {
		return titleTemplate;
	}

	public void setTitleTemplate(String titleTemplate) {
		this.titleTemplate = titleTemplate;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return the destinations
	 */
	public List<Destination> getDestinations() {
		return destinations;
	}
	
	/**
	 * @param destinations the destinations to set
	 */
	public void setDestinations(List<Destination> destinations) {
		this.destinations = destinations;
	}
	
	/**
	 * Creates the list on first use, so the destination list never has to be set up in advance.
	 */
	public void addDestination(Destination destination) {
		if (destinations == null) {
			destinations = new ArrayList<>();
		}
		destinations.add(destination);
	}

  /**
   * Returns the destination after the given destination.
   * @param destination The current destination
   * @return The next destination, or null if there is none
   */
  public Destination getNextDestination(Destination destination) {
    // The given destination being the last one ends the search at once; matching uses equals, so
    // with equal duplicates the first match decides.
    if (destinations == null || destinations.isEmpty() || destinations.get(destinations.size() - 1).equals(destination)) return null;
    for(int i = 0; i < destinations.size(); i++) {
      if (destinations.get(i).equals(destination) && i < destinations.size() - 1) {
        return destinations.get(i + 1);
      }
    }
    return null;
  }

  /**
   * Returns the destination before the given destination.
   * @param destination The current destination
   * @return The previous destination, or null if there is none
   */
  public Destination getPreviousDestination(Destination destination) {
    if (destinations == null || destinations.isEmpty()) return null;
    for(int i = 0; i < destinations.size(); i++) {
      // A match at index 0 has no predecessor and is passed over, so with equal duplicates a later
      // copy can still return its neighbor.
      if (destinations.get(i).equals(destination) && i > 0) {
        return destinations.get(i - 1);
      }
    }
    return null;
  }

  public Destination getDestinationById(long id) {
    if (destinations == null || destinations.isEmpty()) return null;
    for(Destination destination : destinations) {
      // The long argument is boxed for equals, and destinations without an id never match.
      if (destination.getId() != null && destination.getId().equals(id)) return destination;
    }
    return null;
  }

  /**
   * With a single destination its place name is used. With several, index 0 is skipped and the
   * first later destination with a place name is used, followed by a count of the remaining stops.
   * Example: four destinations where index 1 is named "Harbor" give "Harbor (+2)". If no later
   * destination has a name, the result is empty and no count is added.
   */
  public String getRouteDescription() {
    StringBuilder placeNames = new StringBuilder();
    if (destinations != null && !destinations.isEmpty()) {
      if (destinations.size() == 1) {
        if (destinations.get(0).getLocation() != null &&
          destinations.get(0).getLocation().getPlaceName() != null) {
          placeNames.append(destinations.get(0).getLocation().getPlaceName());
        }
      }
      else {
        for (int i = 1; i < destinations.size(); i++) {
          Destination destination = destinations.get(i);
          if (destination.getLocation() != null && destination.getLocation().getPlaceName() != null) {
            placeNames.append(destination.getLocation().getPlaceName());
            break;
          }
        }
        if (placeNames.length() != 0 && destinations.size() > 2) {
          // The count is size minus 2 whatever position supplied the name, so a name found at
          // index 2 of four still shows "(+2)".
          placeNames.append(" (+").append(destinations.size() - 2).append(")");
        }
      }
    }
    return placeNames.toString();
  }
	
	/**
	 * @return the state
	 */
	public WorkState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(WorkState state) {
		this.state = state;
	}

  public WorkState getFinalState() {
    return finalState;
  }

  public void setFinalState(WorkState finalState) {
    this.finalState = finalState;
  }

  /**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * @return the startedTimeStamp
	 */
	public Date getStartedTimeStamp() {
		return startedTimeStamp;
	}

	/**
	 * @param startedTimeStamp the startedTimeStamp to set
	 */
	public void setStartedTimeStamp(Date startedTimeStamp) {
		this.startedTimeStamp = startedTimeStamp;
	}
	
	/**
	 * @return the endedTimeStamp
	 */
	public Date getEndedTimeStamp() {
		return endedTimeStamp;
	}

	/**
	 * @param endedTimeStamp the endedTimeStamp to set
	 */
	public void setEndedTimeStamp(Date endedTimeStamp) {
		this.endedTimeStamp = endedTimeStamp;
	}

  public boolean isAllDay() {
    return allDay;
  }
  
  public void setAllDay(boolean allDay) {
    this.allDay = allDay;
  }
  
	/**
	 * @return the workItems
	 */
	public List<WorkItem> getWorkItems() {
		return workItems;
	}

	/**
	 * @param workItems the workItems to set
	 */
	public void setWorkItems(List<WorkItem> workItems) {
		this.workItems = workItems;
	}
	
	/**
	 * Creates the list on first use.
	 */
	public void addWorkItem(WorkItem workItem) {
		if (workItems == null) {
			workItems = new ArrayList<>();
		}
		workItems.add(workItem);
	}

	/**
	 * Adds job-level work items to those held by each destination. Example: two job-level items
	 * and destinations holding three items and a null list give 5.
	 */
	public int totalWorkItemsCount() {
		int count = 0;
		if (workItems != null) {
			count += workItems.size();
		}
		if (destinations != null) {
			for(Destination destination : destinations) {
				if (destination.getWorkItems() != null) {
					count += destination.getWorkItems().size();
				}
			}
		}
		return count;
	}

	/**
	 * Counts done items in the same two places as totalWorkItemsCount, so the pair can be shown as
	 * a done/total ratio.
	 */
	public int doneWorkItemsCount() {
		int count = 0;
		if (workItems != null) {
			for (WorkItem workItem : workItems) {
				if (workItem.isDone()) {
					count++;
				}
			}
		}
		if (destinations != null) {
			for(Destination destination : destinations) {
				if (destination.getWorkItems() != null) {
					for(WorkItem workItem : destination.getWorkItems()) {
						if (workItem.isDone()) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}
	
  	public List<JobResource> getResources() {
		return resources;
	}
	
	public void setResources(List<JobResource> resources) {
		this.resources = resources;
	}
	
	/**
	 * Appends a blank resource and returns it so the caller can fill in the user; other helpers
	 * here use it to open a new slot.
	 */
	public JobResource addResource() {
		if (resources == null) {
			resources = new ArrayList<>();
		}
		JobResource resource = new JobResource();
		resources.add(resource);
		return resource;
	}
	
	public void addResource(JobResource resource) {
		if (resources == null) {
			resources = new ArrayList<>();
		}
		resources.add(resource);
	}

	public boolean hasScheduledResources() {
    if (resources == null) return false;
    for(JobResource resource : resources) {
      if (resource.scheduled()) return true;
    }
    return false;
  }

	/**
	 * Delegates by user id and returns the first resource with that id whatever its state.
	 */
	public JobResource getResource(User user) {
		if (user == null || resources == null) return null;
		return getResource(user.getId());
	}
	
	public JobResource getResource(Long userId) {
		if (userId == null || resources == null) return null;
		for(JobResource resource : resources) {
			if (userId.equals(resource.getUserId())) {
				return resource;
			}
		}
		return null;
	}

  public JobResource getScheduledResource(User user) {
    if (user == null || resources == null) return null;
    return getScheduledResource(user.getId());
  }

  /**
   * Tries three sources in order: the user's existing scheduled resource, then a free slot from
   * getResourceForScheduling (which may itself append a blank one), then a newly appended
   * resource. Only a resource found by the later two steps gets the user's details and SCHEDULED
   * state. A vehicle is set only when the user is in one, so a reused slot keeps any earlier
   * vehicle. With a null user the slot is returned unfilled.
   */
  public JobResource getOrAddScheduledResource(User user) {
    JobResource resource = getScheduledResource(user);
    if (resource == null) {
      resource = getResourceForScheduling(user);
      if (resource == null) {
        resource = addResource();
      }
      if (user != null) {
        resource.setUserId(user.getId());
        resource.setFullName(user.getFullName());
        resource.setUserName(user.getUserName());
        resource.setEmailAddress(user.getEmailAddress());
        resource.setAvatarUrl(user.getAvatarUrl());
        resource.setState(WorkResourceState.SCHEDULED);
			if (user.getInVehicleId() != null) {
				resource.setVehicleId(user.getInVehicleId());
			}
		}
    }
    return resource;
  }

  /**
   * Returns the first resource that belongs to the user and reports itself scheduled.
   */
  public JobResource getScheduledResource(Long userId) {
    if (userId == null || resources == null) return null;
    for(JobResource resource : resources) {
      if (userId.equals(resource.getUserId()) && resource.scheduled()) {
        return resource;
      }
    }
    return null;
  }

	/**
	 * May add a blank resource as a side effect when automatic adding is off and the list is
	 * empty; after that it returns the first resource that is not assigned, or null.
	 */
	public JobResource getResourceForAssignment(User user) {
		if (!autoAddResources && (resources == null || resources.isEmpty())) {
			addResource();
		}
    if (resources == null) return null;
    for(JobResource resource : resources) {
			if (!resource.assigned()) {
				return resource;
			}
		}
		return null;
	}

  public JobResource getResourceForScheduling(User user) {
		return getResourceForSchedulingUserId(user != null ? user.getId() : null);
	}

  /**
   * Picks the first resource in list order that either belongs to the user but is not scheduled,
   * or is not assigned at all. Example: a list holding one resource assigned to someone else and
   * one unassigned returns the second. Like getResourceForAssignment, it may first append a blank
   * resource.
   */
  public JobResource getResourceForSchedulingUserId(Long userId) {
		if (!autoAddResources && (resources == null || resources.isEmpty())) {
			addResource();
		}
    if (resources == null) return null;
    for(JobResource resource : resources) {
			if ((userId != null && userId.equals(resource.getUserId()) && !resource.scheduled()) ||
          !resource.assigned()) {
				return resource;
			}
		}
		return null;
	}

	public JobResource getResourceById(long resourceId) {
		if (resources == null) return null;
    for(JobResource resource : resources) {
			// Compares the primitive argument with the unboxed id, and resources without an id are
			// skipped.
			if (resource.getId() != null && resourceId == resource.getId()) {
				return resource;
			}
		}
		return null;
	}

  public boolean hasAssignedResource() {
    if (resources != null) {
      for(JobResource resource : resources) {
        if (resource.assigned()) return true;
      }
    }
    return false;
  }

  public boolean hasUnassignedResource() {
    // A non-empty list, or automatic adding being off, means only an actual unassigned entry
    // counts. An empty list with automatic adding off gives false.
    if ((resources != null && !resources.isEmpty()) || !autoAddResources) {
      if (resources != null) {
        for(JobResource resource : resources) {
          if (!resource.assigned()) return true;
        }
      }
      return false;
    }
    // resources are added automatically, so there is always room for one more
    return true;
  }

  public boolean isAutoAddResources() {
    return autoAddResources;
  }
  
  public void setAutoAddResources(boolean autoAddResources) {
    this.autoAddResources = autoAddResources;
  }

  public boolean isSelfScheduled() {
    return selfScheduled;
  }

  public void setSelfScheduled(boolean selfScheduled) {
    this.selfScheduled = selfScheduled;
  }

  public Long getGroupId() {
    return groupId;
  }
  
  public void setGroupId(Long groupId) {
    this.groupId = groupId;
  }

  public String getGroupUuid() {
    return groupUuid;
  }

  public void setGroupUuid(String groupUuid) {
    this.groupUuid = groupUuid;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}
  
	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

  public Long getCreatorId() {
    return creatorId;
  }
  
  public void setCreatorId(Long creatorId) {
    this.creatorId = creatorId;
  }

  public String getCreatorFullName() {
    return creatorFullName;
  }

  public void setCreatorFullName(String creatorFullName) {
    this.creatorFullName = creatorFullName;
  }
  
  public List<JobEvent> getEvents() {
    return events;
  }
  
  public void setEvents(List<JobEvent> events) {
    this.events = events;
  }

	/**
	 * Returns the earliest event in list order whose type matches. A null forUserId accepts any
	 * recipient; otherwise the event's toUserId must match it.
	 */
	public JobEvent getFirstEvent(String type, Long forUserId) {
		if (events == null || type == null) return null;
		for(JobEvent event : events) {
			if (type.equals(event.getType()) && (forUserId == null || forUserId.equals(event.getToUserId()))) {
				return event;
			}
		}
		return null;
	}

	public JobEvent getLastEvent(String type, Long forUserId) {
    if (events == null || type == null) return null;
    // Walks backwards, so the most recent matching event in list order is found first.
    for (int i = events.size() - 1; i >= 0; i--) {
      JobEvent event = events.get(i);
      if (type.equals(event.getType()) && (forUserId == null || forUserId.equals(event.getToUserId()))) {
        return event;
      }
    }
    return null;
  }

	public int getDuration() {
    return duration;
  }
  
  public void setDuration(int duration) {
    this.duration = duration;
  }
  
  public Long getActivityId() {
    return activityId;
  }
  
  public void setActivityId(Long activityId) {
    this.activityId = activityId;
  }
  
  public String getActivityName() {
    return activityName;
  }
  
  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  /**
   * Copies the four asset fields together, or clears them all on null, so fields from an earlier
   * asset are never mixed with a new one.
   */
  public void setAsset(Asset asset) {
    if (asset != null) {
      setAssetId(asset.getId());
      setAssetUuid(asset.getUuid());
      setAssetNo(asset.getAssetNo());
      setAssetName(asset.getName());
    }
    else {
      setAssetId(null);
      setAssetUuid(null);
      setAssetNo(null);
      setAssetName(null);
    }
  }

  public Long getAssetId() {
    return assetId;
  }
  
  public void setAssetId(Long assetId) {
    this.assetId = assetId;
  }
  
  public String getAssetUuid() {
    return assetUuid;
  }

  public void setAssetUuid(String assetUuid) {
    this.assetUuid = assetUuid;
  }

  public String getAssetNo() {
    return assetNo;
  }
  
  public void setAssetNo(String assetNo) {
    this.assetNo = assetNo;
  }
  
  public String getAssetName() {
    return assetName;
  }

  public void setAssetName(String assetName) {
    this.assetName = assetName;
  }
  
  /**
   * Sets or clears only the customer fields; the customer project fields are handled separately by
   * setCustomerProject.
   */
  public void setCustomer(Customer customer) {
    if (customer != null) {
      setCustomerId(customer.getId());
      setCustomerUuid(customer.getUuid());
      setCustomerName(customer.getName());
      setCustomerNo(customer.getCustomerNo());
      setCustomerNoText(customer.getCustomerNoText());
    }
    else {
      setCustomerId(null);
      setCustomerUuid(null);
      setCustomerName(null);
      setCustomerNo(null);
      setCustomerNoText(null);
    }
  }

  /**
   * Copies or clears the six project fields as a group, like setAsset and setCustomer.
   */
  public void setCustomerProject(CustomerProject project) {
    if (project != null) {
      setCustomerProjectId(project.getId());
      setCustomerProjectUuid(project.getUuid());
      setCustomerProjectName(project.getName());
      setCustomerProjectNo(project.getProjectNo());
      setCustomerProjectNoText(project.getProjectNoText());
      setCustomerProjectReferenceNo(project.getReferenceNo());
    }
    else {
      setCustomerProjectId(null);
      setCustomerProjectUuid(null);
      setCustomerProjectName(null);
      setCustomerProjectNo(null);
      setCustomerProjectNoText(null);
      setCustomerProjectReferenceNo(null);
    }
  }

  public Long getCustomerId() {
    return customerId;
  }
  
  public void setCustomerId(Long customerId) {
    this.customerId = customerId;
  }

  public String getCustomerUuid() {
    return customerUuid;
  }

  public void setCustomerUuid(String customerUuid) {
    this.customerUuid = customerUuid;
  }

  public Long getCustomerProjectId() {
    return customerProjectId;
  }
  
  public void setCustomerProjectId(Long customerProjectId) {
    this.customerProjectId = customerProjectId;
  }

  public String getCustomerProjectUuid() {
    return customerProjectUuid;
  }

  public void setCustomerProjectUuid(String customerProjectUuid) {
    this.customerProjectUuid = customerProjectUuid;
  }

  public String getCustomerName() {
    return customerName;
  }
  
  public void setCustomerName(String customerName) {
    this.customerName = customerName;
  }

  public String getCustomerProjectName() {
    return customerProjectName;
  }
  
  public void setCustomerProjectName(String customerProjectName) {
    this.customerProjectName = customerProjectName;
  }

  public Long getCustomerNo() {
    return customerNo;
  }
  
  public void setCustomerNo(Long customerNo) {
    this.customerNo = customerNo;
  }

  public Long getCustomerProjectNo() {
    return customerProjectNo;
  }
  
  public void setCustomerProjectNo(Long customerProjectNo) {
    this.customerProjectNo = customerProjectNo;
  }

  public String getCustomerNoText() {
    return customerNoText;
  }

  public void setCustomerNoText(String customerNoText) {
    this.customerNoText = customerNoText;
  }

  public String getCustomerProjectNoText() {
    return customerProjectNoText;
  }

  public void setCustomerProjectNoText(String customerProjectNoText) {
    this.customerProjectNoText = customerProjectNoText;
  }

  public String getCustomerProjectReferenceNo() {
    return customerProjectReferenceNo;
  }

  public void setCustomerProjectReferenceNo(String customerProjectReferenceNo) {
    this.customerProjectReferenceNo = customerProjectReferenceNo;
  }
  
  public String getOrderReferenceNo() {
    return orderReferenceNo;
  }

  public void setOrderReferenceNo(String orderReferenceNo) {
    this.orderReferenceNo = orderReferenceNo;
  }

  public boolean isStateTracked() {
    return stateTracked;
  }

  public void setStateTracked(boolean stateTracked) {
    this.stateTracked = stateTracked;
  }
  
  public boolean isTransitStatesUsed() {
    return transitStatesUsed;
  }

  public void setTransitStatesUsed(boolean transitStatesUsed) {
    this.transitStatesUsed = transitStatesUsed;
  }
  
  public boolean isWorkDescriptionCopiedToReport() {
    return workDescriptionCopiedToReport;
  }

  public void setWorkDescriptionCopiedToReport(boolean workDescriptionCopiedToReport) {
    this.workDescriptionCopiedToReport = workDescriptionCopiedToReport;
  }
  
  public boolean isToBeReported() {
    return toBeReported;
  }

  public void setToBeReported(boolean toBeReported) {
    this.toBeReported = toBeReported;
  }
  
  public boolean isMultipleReports() {
    return multipleReports;
  }

  public void setMultipleReports(boolean multipleReports) {
    this.multipleReports = multipleReports;
  }
  
  public boolean isItemDeliveryChecked() {
    return itemDeliveryChecked;
  }

  public void setItemDeliveryChecked(boolean itemDeliveryChecked) {
    this.itemDeliveryChecked = itemDeliveryChecked;
  }

  public List<String> getExcludedFields() {
    return excludedFields;
  }

  public void setExcludedFields(List<String> excludedFields) {
    this.excludedFields = excludedFields;
  }

	public List<String> getInternalFields() {
		return internalFields;
	}

	public void setInternalFields(List<String> internalFields) {
		this.internalFields = internalFields;
	}
	
  public List<String> getRequiredFields() {
    return requiredFields;
  }

  public void setRequiredFields(List<String> requiredFields) {
    this.requiredFields = requiredFields;
  }
  
  public Signature getSignature() {
    return signature;
  }
  
  public void setSignature(Signature signature) {
    this.signature = signature;
  }
  
  public List<Document> getDocuments() {
    return documents;
  }
  
  public void setDocuments(List<Document> documents) {
    this.documents = documents;
  }
  
  public void addDocument(Document document) {
    if (documents == null) {
      documents = new ArrayList<>();
    }
    documents.add(document);
  }
  
  /**
   * This returns always the first contact if job has contacts. Notice that if the first position
   * holds an empty contact, that's what this returns too.
   * @return The first contact of the job, or null if there is none.
   */
  public Contact getContact() {
    return (getContacts() == null || getContacts().size() < 1) ? null : getContacts().get(0);
  }
  
  /**
   * This sets always the first contact to job. If job has contacts, the existing first contact
   * is replaced, or removed if the given contact is null. Notice that the other
   * contacts stay at their initial positions after that.
   * @param contact The contact to set, or null to remove the first contact.
   */
  public void setContact(Contact contact) {
    // With an empty list the given contact is added even when it is null, so getContact then
    // returns null while the list holds one element.
    if (getContacts() == null) {
      setContacts(new ArrayList<Contact>());
    }
    if (getContacts().isEmpty()) {
      getContacts().add(contact);
    }
    else {
      getContacts().remove(0);
      if (contact != null) {
        getContacts().add(0, contact);
      }
    }
  }
  
  /**
   * 
   * @return All contacts of a job.
   */
  public List<Contact> getContacts() {
    return contacts;
  }
  
  public void setContacts(List<Contact> contacts) {
    this.contacts = contacts;
  }
  
  public boolean isDiscrepancy() {
		return discrepancy;
	}

  public void setDiscrepancy(boolean discrepancy) {
		this.discrepancy = discrepancy;
	}

	public boolean isUnconfirmedDiscrepancy() {
		return unconfirmedDiscrepancy;
	}

	public void setUnconfirmedDiscrepancy(boolean unconfirmedDiscrepancy) {
		this.unconfirmedDiscrepancy = unconfirmedDiscrepancy;
	}

	public Long getProjectId() {
    return projectId;
  }

  public void setProjectId(Long projectId) {
    this.projectId = projectId;
  }

  public String getProjectUuid() {
    return projectUuid;
  }

  public void setProjectUuid(String projectUuid) {
    this.projectUuid = projectUuid;
  }

	public Long getProjectNo() {
		return projectNo;
	}

	public void setProjectNo(Long projectNo) {
		this.projectNo = projectNo;
	}

  public String getProjectTitle() {
    return projectTitle;
  }

  public void setProjectTitle(String projectTitle) {
    this.projectTitle = projectTitle;
  }

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

  public String getOrderUuid() {
    return orderUuid;
  }

  public void setOrderUuid(String orderUuid) {
    this.orderUuid = orderUuid;
  }

  public String getOrderTitle() {
    return orderTitle;
  }

  public void setOrderTitle(String orderTitle) {
    this.orderTitle = orderTitle;
  }

  public Long getOrderNo() {
    return orderNo;
  }

  public void setOrderNo(Long orderNo) {
    this.orderNo = orderNo;
  }

  public Long getOrdererId() {
    return ordererId;
  }

  public void setOrdererId(Long ordererId) {
    this.ordererId = ordererId;
  }

  public String getOrdererFullName() {
    return ordererFullName;
  }

  public void setOrdererFullName(String ordererFullName) {
    this.ordererFullName = ordererFullName;
  }

  public Long getRouteId() {
    return routeId;
  }

  public void setRouteId(Long routeId) {
    this.routeId = routeId;
  }

  public String getRouteUuid() {
    return routeUuid;
  }

  public void setRouteUuid(String routeUuid) {
    this.routeUuid = routeUuid;
  }

  public String getRouteTitle() {
    return routeTitle;
  }

  public void setRouteTitle(String routeTitle) {
    this.routeTitle = routeTitle;
  }

  public Long getJobNo() {
		return jobNo;
	}

	public void setJobNo(Long jobNo) {
		this.jobNo = jobNo;
	}

	public List<WorkReportItem> getItems() {
		return items;
	}

	public void setItems(List<WorkReportItem> items) {
		this.items = items;
	}
	
	public void addItem(WorkReportItem workReportItem) {
		if (items == null) {
			items = new ArrayList<>();
		}
		items.add(workReportItem);
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

  /**
   * Returns the first field whose name matches; a null list or a null name gives null.
   */
  public CustomField getCustomField(String name) {
    if (customFields == null || name == null) return null;
    for(CustomField customField : customFields) {
      if (name.equals(customField.getName())) return customField;
    }
    return null;
  }

	/**
	 * The given field must be non-null because its name is read first. A field with the same name
	 * is replaced at its existing position; otherwise the new field is appended. The lookup runs
	 * before the list is created, which works because getCustomField tolerates a null list.
	 */
	public void putCustomField(CustomField customField) {
    CustomField existingField = getCustomField(customField.getName());
		if (customFields == null) {
			customFields = new ArrayList<>();
		}
		if (existingField != null) {
			int order = customFields.indexOf(existingField);
			customFields.set(order, customField);
		}
		else {
			customFields.add(customField);
		}
	}

  public boolean hasCustomFieldsWithFetchedValues() {
    if (customFields == null) return false;
    for(CustomField customField : customFields) {
      // The type is stored as a string and compared with the enum constant's name, and only
      // reference-type fields that hold a fetched value count.
      if (customField.getType() != null && customField.getType().equals(CustomFieldType.REFERENCE_VALUE.name()) &&
        customField.getReferenceValue() != null) return true;
    }
    return false;
  }

  public List<JobCustomForm> getForms() {
    return forms;
  }

  public void setForms(List<JobCustomForm> forms) {
    this.forms = forms;
  }

  /**
   * Attaching is a no-op when a slot already holds this form's uuid, so repeated calls are
   * harmless. Otherwise it reuses the first slot that holds no form and whose template id is
   * either absent or equal to the form's source template. If no such slot exists, a new slot is
   * appended. The form's id, uuid, state, state timestamp and title are then copied in.
   */
  public void attachForm(CustomForm customForm) {
    if (forms == null) {
      forms = new ArrayList<>();
    }
    JobCustomForm foundForm = null;
    for(JobCustomForm form : forms) {
      if (form.getFormUuid() != null && form.getFormUuid().equals(customForm.getUuid())) {
        // The uuid check runs before the skip test below, so a slot already bound to this form is
        // detected rather than passed over.
        return;
      }
      if (form.getFormUuid() != null ||
        (form.getFormTemplateId() != null && !form.getFormTemplateId().equals(customForm.getFromTemplateId()))) continue;
      foundForm = form;
      break;
    }
    if (foundForm == null) {
      foundForm = new JobCustomForm();
      forms.add(foundForm);
    }
    foundForm.setFormId(customForm.getId());
    foundForm.setFormUuid(customForm.getUuid());
    if (customForm.getState() != null) {
      // The state is copied only when present, so a reused slot keeps its earlier state string
      // otherwise.
      foundForm.setFormState(customForm.getState().toString());
    }
    foundForm.setFormStateTimeStamp(customForm.getStateTimeStamp());
    foundForm.setTitle(customForm.getTitle());
  }

  /**
   * The given uuid must be non-null. Matching slots without a template are removed; template slots
   * stay in place with their form data cleared, so attachForm can fill them again. Their title is
   * left as it was.
   */
  public void detachFormByUuid(String formUuid) {
    if (forms == null) return;
    for(Iterator<JobCustomForm> it = forms.iterator(); it.hasNext();) {
      JobCustomForm form = it.next();
      if (formUuid.equals(form.getFormUuid())) {
        if (form.getFormTemplateId() == null) {
          it.remove();
        }
        else {
          form.setFormId(null);
          form.setFormUuid(null);
          form.setFormState(null);
          form.setFormStateTimeStamp(null);
        }
      }
    }
  }

  public Long getWorkReportTemplateId() {
    return workReportTemplateId;
  }

  public void setWorkReportTemplateId(Long workReportTemplateId) {
    this.workReportTemplateId = workReportTemplateId;
  }

	public String getWorkReportTemplateUuid() {
		return workReportTemplateUuid;
	}

	public void setWorkReportTemplateUuid(String workReportTemplateUuid) {
		this.workReportTemplateUuid = workReportTemplateUuid;
	}

	public boolean isToBeInvoiced() {
    return toBeInvoiced;
  }

  public void setToBeInvoiced(boolean toBeInvoiced) {
    this.toBeInvoiced = toBeInvoiced;
  }

  public Date getInvoicedTimeStamp() {
    return invoicedTimeStamp;
  }

  public void setInvoicedTimeStamp(Date invoicedTimeStamp) {
    this.invoicedTimeStamp = invoicedTimeStamp;
  }

  public Long getInvoicedById() {
    return invoicedById;
  }

  public void setInvoicedById(Long invoicedById) {
    this.invoicedById = invoicedById;
  }

  public Long getInvoiceId() {
    return invoiceId;
  }

  public void setInvoiceId(Long invoiceId) {
    this.invoiceId = invoiceId;
  }

  public Date getAttestedTimeStamp() {
    return attestedTimeStamp;
  }

  public void setAttestedTimeStamp(Date attestedTimeStamp) {
    this.attestedTimeStamp = attestedTimeStamp;
  }

  public Long getAttestedById() {
    return attestedById;
  }

  public void setAttestedById(Long attestedById) {
    this.attestedById = attestedById;
  }

  public String getAttestedByFullName() {
    return attestedByFullName;
  }

  public void setAttestedByFullName(String attestedByFullName) {
    this.attestedByFullName = attestedByFullName;
  }

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getFetchTimestamp() {
		return fetchTimestamp;
	}

	public void setFetchTimestamp(long fetchTimestamp) {
		this.fetchTimestamp = fetchTimestamp;
	}

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  public Priority getPriority() {
    return priority;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public Double getTotalWeight() {
    return totalWeight;
  }

  public void setTotalWeight(Double totalWeight) {
    this.totalWeight = totalWeight;
  }

  public Double getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(Double totalDistance) {
    this.totalDistance = totalDistance;
  }

  public Integer getTotalInvoicedPrice() {
    return totalInvoicedPrice;
  }

  public void setTotalInvoicedPrice(Integer totalInvoicedPrice) {
    this.totalInvoicedPrice = totalInvoicedPrice;
  }

  public Integer getTotalInvoicedCost() {
    return totalInvoicedCost;
  }

  public void setTotalInvoicedCost(Integer totalInvoicedCost) {
    this.totalInvoicedCost = totalInvoicedCost;
  }

  public Integer getTotalPrice() {
    return totalPrice;
  }

  public void setTotalPrice(Integer totalPrice) {
    this.totalPrice = totalPrice;
  }

  public Boolean getTotalPriceComplete() {
    return totalPriceComplete;
  }

  public void setTotalPriceComplete(Boolean totalPriceComplete) {
    this.totalPriceComplete = totalPriceComplete;
  }

  public Integer getPendingInvoicingPrice() {
    return pendingInvoicingPrice;
  }

  public Integer getTotalCost() {
    return totalCost;
  }

  public void setTotalCost(Integer totalCost) {
    this.totalCost = totalCost;
  }

  public Boolean getTotalCostComplete() {
    return totalCostComplete;
  }

  public void setTotalCostComplete(Boolean totalCostComplete) {
    this.totalCostComplete = totalCostComplete;
  }

  public Integer getItemWeight() {
    return itemWeight;
  }

  public void setItemWeight(Integer itemWeight) {
    this.itemWeight = itemWeight;
  }

  public Integer getItemInvoicedWeight() {
    return itemInvoicedWeight;
  }

  public void setItemInvoicedWeight(Integer itemInvoicedWeight) {
    this.itemInvoicedWeight = itemInvoicedWeight;
  }

  public void setPendingInvoicingPrice(Integer pendingInvoicingPrice) {
    this.pendingInvoicingPrice = pendingInvoicingPrice;
  }

  public Boolean getPendingInvoicingPriceComplete() {
    return pendingInvoicingPriceComplete;
  }

  public void setPendingInvoicingPriceComplete(Boolean pendingInvoicingPriceComplete) {
    this.pendingInvoicingPriceComplete = pendingInvoicingPriceComplete;
  }

  public List<String> getLabels() {
    return labels;
  }

  public void setLabels(List<String> labels) {
    this.labels = labels;
  }

  public String getReferenceNo() {
    return referenceNo;
  }

  public void setReferenceNo(String referenceNo) {
    this.referenceNo = referenceNo;
  }

  public List<Follower> getFollowers() {
    return followers;
  }

  public void setFollowers(List<Follower> followers) {
    this.followers = followers;
  }

  public String getMeta() {
    return meta;
  }

  public void setMeta(String meta) {
    this.meta = meta;
  }
	
	/**
	 * Plain serializable holder for the contract fields of a job; it carries no logic of its own.
	 */
	public static class ContractSupplierInfo implements Serializable {
		
		private Long customerJobId;
		private Long customerJobNo;
		private Long contractId;

		private String endCustomerName;
		private String endCustomerProjectName;
		
		public Long getCustomerJobId() {
			return customerJobId;
		}
		
		public void setCustomerJobId(Long customerJobId) {
			this.customerJobId = customerJobId;
		}
		
		public Long getCustomerJobNo() {
			return customerJobNo;
		}
		
		public void setCustomerJobNo(Long customerJobNo) {
			this.customerJobNo = customerJobNo;
		}
		
		public Long getContractId() {
			return contractId;
		}
		
		public void setContractId(Long contractId) {
			this.contractId = contractId;
		}
		
		public String getEndCustomerName() {
			return endCustomerName;
		}
		
		public void setEndCustomerName(String endCustomerName) {
			this.endCustomerName = endCustomerName;
		}
		
		public String getEndCustomerProjectName() {
			return endCustomerProjectName;
		}

		public void setEndCustomerProjectName(String endCustomerProjectName) {
			this.endCustomerProjectName = endCustomerProjectName;
		}
	}
	
	public ContractSupplierInfo getContractInfo() {
		return contractInfo;
	}
	
	public void setContractInfo(ContractSupplierInfo contractInfo) {
		this.contractInfo = contractInfo;
	}

	public void setHasDocuments(Boolean hasDocuments) {
		this.hasDocuments = hasDocuments;
	}

	public Boolean getHasDocuments(){
		return hasDocuments;
	}

	public CSATInfo getCsatInfo() {
		return csatInfo;
	}

	public void setCsatInfo(CSATInfo csatInfo) {
		this.csatInfo = csatInfo;
	}

	public boolean isSendDeliveryNotification() {
		return sendDeliveryNotification;
	}

	public void setSendDeliveryNotification(boolean sendDeliveryNotification) {
		this.sendDeliveryNotification = sendDeliveryNotification;
	}

	public Long getOrderOrdererId() {
		return orderOrdererId;
	}

	public void setOrderOrdererId(Long orderOrdererId) {
		this.orderOrdererId = orderOrdererId;
	}

	public String getOrderOrdererUserName() {
		return orderOrdererUserName;
	}

	public void setOrderOrdererUserName(String orderOrdererUserName) {
		this.orderOrdererUserName = orderOrdererUserName;
	}

	public String getOrderOrdererFullName() {
		return orderOrdererFullName;
	}

	public void setOrderOrdererFullName(String orderOrdererFullName) {
		this.orderOrdererFullName = orderOrdererFullName;
	}

  public String getGroupPrefix() {
    return groupPrefix;
  }

  public void setGroupPrefix(String groupPrefix) {
    this.groupPrefix = groupPrefix;
  }

  public List<BookingRequest> getBookingRequests() {
    return bookingRequests;
  }

  public void setBookingRequests(List<BookingRequest> bookingRequests) {
    this.bookingRequests = bookingRequests;
  }

  /**
   * The uuid feeds the hash, or the id when there is no uuid. A job with neither hashes to 0.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    // Adding to 0 leaves just the chosen hash value, with uuid taking priority over id.
    hash += (uuid != null ? uuid.hashCode() : (id != null ? id.hashCode() : 0));
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Job)) {
      return false;
    }
    Job other = (Job)object;
    if ((id == null || other.id == null) && (uuid != null && other.uuid != null)) return uuid.equals(other.uuid);
    if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Shows only the id, so every unsaved job prints as id=null.
    return "Job{" +
        "id=" + id +
        '}';
  }
}
