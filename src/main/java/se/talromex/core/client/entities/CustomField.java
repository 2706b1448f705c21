/*
 * Describes one user-defined field: a machine name, a label, a string value, a type name read as a
 * CustomFieldType constant, and typeInfo text that for select fields lists choices one per line.
 * Labels and choices can carry translations after a '|' separator, and translate picks the part
 * for a language. getLabelForLanguage and getChoicesForLanguage apply translate,
 * getValueForLanguage turns a stored value into display text, and getValueFromTranslation maps a
 * translated select choice back to the stored value. valid checks that the value parses for its
 * type.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import se.talromex.common.CustomFieldType;
import se.talromex.common.Formatting;

public class CustomField implements Serializable {
	/**
	 * The default name is a random uuid with its dashes stripped; the constructors that take a
	 * name or a label replace it.
	 */
	private String name = UUID.randomUUID().toString().replaceAll("\\-", "");
	private String value;
	private String label;
	private String type;
	private String typeInfo; // Type specific values: 
								// for Select: Choice values one per line with possible suffix '|lang translation' for each line
	private boolean searchable;
	private boolean internal;
	private boolean required;
	private String viewPermission;
	private String depends;
	private Integer weight;
	private String referenceValue;

	public boolean valid() {
		// Any exception counts as invalid, so a null or unknown type name fails in valueOf before
		// the value is parsed.
		try {
			CustomFieldType.getTypedValue(value, CustomFieldType.valueOf(type));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public CustomField() {
	}

	/**
	 * Copies every field, name included, so the copy keeps the original's name instead of a new
	 * random one.
	 */
	public CustomField(CustomField other) {
		this.name = other.getName();
		this.label = other.getLabel();
		this.value = other.getValue();
		this.type = other.getType();
		this.typeInfo = other.getTypeInfo();
		this.searchable = other.isSearchable();
		this.internal = other.isInternal();
		this.required = other.isRequired();
		this.viewPermission = other.getViewPermission();
		this.depends = other.getDepends();
		this.weight = other.getWeight();
		this.referenceValue = other.getReferenceValue();
	}

	public CustomField(String name, String value) {
		this();
		this.value = value;
		this.name = name;
	}

	public CustomField(String label, CustomFieldType type) {
		this();
		this.label = label;
		// The name is derived from the label, so "Serial Number" becomes "serial_number"; only
		// spaces are replaced, and a null label throws.
		this.name =label.toLowerCase().replaceAll(" ", "_");
		this.type = type.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getReferenceValue() {
		return referenceValue;
	}

	public void setReferenceValue(String referenceValue) {
		this.referenceValue = referenceValue;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeInfo() {
		return typeInfo;
	}

	public void setTypeInfo(String typeInfo) {
		this.typeInfo = typeInfo;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public String getViewPermission() {
		return viewPermission;
	}

	public void setViewPermission(String viewPermission) {
		this.viewPermission = viewPermission;
	}

	public String getDepends() {
		return depends;
	}

	public void setDepends(String depends) {
		this.depends = depends;
	}

	public String getLabelForLanguage(String language) {
		return translate(label, language);
	}
	
	public static String translate(String label, String language) {
		if (label != null && label.contains("|")) {
			// Splits on '|' and drops the whitespace around it: "Red | sv Rod" gives ["Red", "sv
			// Rod"], so language "sv" cuts the prefix and returns "Rod", while a null language or
			// no matching part returns "Red".
			String[] parts = label.split("\\s*\\|\\s*");
			String defaultLabel = parts[0].trim();
			if (language != null) {
				for (int i = 1; i < parts.length; i++) {
					// The first part that begins with the language string wins, by a plain prefix
					// test.
					if (parts[i].startsWith(language))
						return parts[i].substring(language.length()).trim();
				}
			}
			return defaultLabel;
		}
		return label;
	}
	
	public String[] getChoicesForLanguage(String language) {
		// With no choices configured, the result is an empty array, not null.
		if (typeInfo == null)
			return new String[0];
		String[] choices = typeInfo.split("\n");
		String[] translatedChoices = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			translatedChoices[i] = translate(choices[i], language);
		}
		return translatedChoices;
	}

	public String getValueForLanguage(String language) {
		if (value == null)
			return null;
		// Types other than select, signature and the three date kinds return the stored value
		// unchanged, as does a select value that matches no choice line.
		String translatedValue = value;
		if (CustomFieldType.SELECT.name().equals(type) && typeInfo != null && typeInfo.contains("|")) {
			String[] choices = typeInfo.split("\n");
			for (String choice : choices) {
				// The first choice line whose default part equals the stored value is the one translated.
				if (choice.split("\\|")[0].trim().equals(value)) {
					translatedValue = translate(choice, language);
					break;
				}
			}
		} else if (CustomFieldType.SIGNATURE.name().equals(type)) {
			// A signature value is never given as text.
			return null;
		} else if (CustomFieldType.DATE.name().equals(type)) {
			// The date kinds store epoch milliseconds as text; a non-numeric value gives null
			// instead of an exception.
			try {
				return Formatting.datePart(new Date(Long.parseLong(value)), null);
			} catch (NumberFormatException e) {
				// ignore
				return null;
			}
		} else if (CustomFieldType.TIME.name().equals(type)) {
			try {
				String date = Formatting.date(new Date(Long.parseLong(value)), null, false);
				// Keeps what follows the first space of the full date-time text; with no space,
				// indexOf gives -1 and the whole text is kept.
				return date.substring(date.indexOf(" ") + 1);
			} catch (NumberFormatException e) {
				// ignore
				return null;
			}
		} else if (CustomFieldType.DATETIME.name().equals(type)) {
			try {
				return Formatting.date(new Date(Long.parseLong(value)), null, false);
			} catch (NumberFormatException e) {
				// ignore
				return null;
			}
		}
		return translatedValue;
	}
	
	public String getValueFromTranslation(String translatedValue, String language) {
		String value = translatedValue;
		if (CustomFieldType.SELECT.name().equals(type) && typeInfo != null && typeInfo.contains("|")) {
			String[] choices = typeInfo.split("\n");
			for (String choice : choices) {
				// Looks for a line where '|' is followed by the language, whitespace and then the
				// quoted translation, so with "sv" the text "Rod" finds "Red|sv Rod" and returns
				// "Red". The language is not quoted, so it is read as regex.
				if (choice.matches(".*\\|\\s*" + language + "\\s+" + Pattern.quote(translatedValue) + ".*")) {
					value = choice.substring(0, choice.indexOf('|')).trim();
					break;
				}
			}
		}
		// With no matching line, or for other types, the given text comes back as the value.
		return value;
	}
}
