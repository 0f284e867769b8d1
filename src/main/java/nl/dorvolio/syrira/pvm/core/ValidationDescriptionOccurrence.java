package nl.dorvolio.syrira.pvm.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;


import org.apache.commons.lang3.StringUtils;

/**
 * ValidationDescriptionOccurrence
 *
 * Utility class for counting the occurences per field
 * within a particular validation description.
 *
 * The fields are stored in a HashSet<String> and when more than one
 * distinct field has been added, the field in the stored validation
 * description is replaced with a dash (-).
 *
 * The stored validation description can be fetched by calling the
 * getValidationDescription() method of this class.
 * The occurrence must be fetched via a call to getOccurrence and the
 * fields as a string can be fetched with a call to getFieldsAsString().
 *
 *
 *
 */
public class ValidationDescriptionOccurrence {

    private ValidationDescription validationDescription;
    private int occurrence;
    private final Set<String> fields = new HashSet<>();

    /**
     * The description stays null and no fields are recorded until a setter or increment supplies
     * them.
     */
    public
    ValidationDescriptionOccurrence() {
        occurrence = 0;
    }

    /**
     * Creating from a description counts it as seen once, so the count starts at 1.
     */
    public
    ValidationDescriptionOccurrence(ValidationDescription validationDescription) {
        this.validationDescription = validationDescription;
        // A description without a field counts as an occurrence but adds nothing to the field set.
        addFieldIfNotNull(validationDescription);

        occurrence = 1;

    }

    private void addFieldIfNotNull(ValidationDescription validationDescription) {

        if (validationDescription.getField() != null)
            fields.add(validationDescription.getField());

    }

    /**
     * Increment the occurrence
     * Add the field of the given ValidationDescription to the local field
     * if the descriptions contains a field.
     *
     * @param validationDescription
     * @return total number of occurrences
     * <p>
     * After this operation the fields are bundled in field denoted as '-'.
     * Original 'field' of original description is not stored!
     */
    public int incrementAndGetOccurrence(ValidationDescription validationDescription) {
        incrementOccurrence();

        // The size is taken before the add, so the dash replacement happens only on the change
        // from one to two distinct fields. For example, with fields "A", "A", "B" it happens on
        // the "B" call, and a later "C" creates nothing new.
        int fieldCount = fields.size();
        addFieldIfNotNull(validationDescription);

        // Without a stored description (no-argument constructor) there is none to copy.
        if (fieldCount == 1 && fields.size() > 1 && this.validationDescription != null) {

            // Every attribute is copied except the field. From the passed description, only its
            // field is ever used.
            this.validationDescription = new ValidationDescription(this.validationDescription.getCode(),
                    "-",
                    this.validationDescription.getErrorMsg(),
                    this.validationDescription.getContent(),
                    this.validationDescription.getSourceRef(),
                    this.validationDescription.isFatal(),
                    this.validationDescription.getAdditionalSourceRef());

        }

        return occurrence;
    }


    /**
     * Counts an occurrence without recording any field.
     */
    public void incrementOccurrence() {
        occurrence = occurrence + 1;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public ValidationDescription getValidationDescription() {
        return validationDescription;
    }


    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    /**
     * The recorded fields are kept, so they may no longer match the new description.
     */
    public void setValidationDescription(ValidationDescription validationDescription) {
        this.validationDescription = validationDescription;
    }

    /**
     * Returns the live set. Changes made through it affect isSingleField and the dash replacement.
     */
    public Set<String> getFields() {
        return fields;
    }

    public String getFieldsAsString() {
        // HashSet has no order, so the order of the joined fields can vary.
        return StringUtils.join(new ArrayList<>(fields), ",");
    }

    /**
     * True for zero or one distinct field.
     */
    public boolean isSingleField() {
        return (fields.size() < 2);
    }


}
