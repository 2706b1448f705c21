package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A form slot on a job. A slot may name only a template (formTemplateId) until a form is attached;
 * then it also holds the form's id, uuid, state and state time stamp. formState holds a
 * CustomForm.State name.
 */
public class JobCustomForm implements Serializable {
	private Long formTemplateId;
	private Long formId;
	private String formUuid;
	private String formState;
	private Date formStateTimeStamp;
	private String title;

	public JobCustomForm() {
	}

	public Long getFormTemplateId() {
		return formTemplateId;
	}

	public void setFormTemplateId(Long formTemplateId) {
		this.formTemplateId = formTemplateId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getFormUuid() {
		return formUuid;
	}

	public void setFormUuid(String formUuid) {
		this.formUuid = formUuid;
	}

	public String getFormState() {
		return formState;
	}

	public void setFormState(String formState) {
		this.formState = formState;
	}

	public Date getFormStateTimeStamp() {
		return formStateTimeStamp;
	}

	public void setFormStateTimeStamp(Date formStateTimeStamp) {
		this.formStateTimeStamp = formStateTimeStamp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
