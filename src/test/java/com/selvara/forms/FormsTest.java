/*
 * Tests three kinds of forms: DeclarativeForm, which builds its fields from annotated members; a
 * Form that registers its fields in populateFields; and ModelForm, which derives its fields from
 * the CsoecNews entity of the "csoec" data model. Each test builds a form from a raw input map,
 * calls isValid, then reads getCleanedData for the accepted values or getValidationExceptions for
 * each field's error. Errors are compared by the string each DefaultValidationExceptionCode
 * carries, and code(form, field) takes the first child exception when a field wraps several.
 */
package com.selvara.forms;

import com.selvara.csoec.model.CsoecNews;
import com.selvara.forms.annotations.BooleanFieldMarker;
import com.selvara.forms.annotations.CharFieldMarker;
import com.selvara.forms.annotations.DateFieldMarker;
import com.selvara.forms.annotations.DateTimeFieldMarker;
import com.selvara.forms.annotations.DecimalFieldMarker;
import com.selvara.forms.annotations.DoubleFieldMarker;
import com.selvara.forms.annotations.IntegerFieldMarker;
import com.selvara.forms.annotations.LongFieldMarker;
import com.selvara.forms.annotations.ShortFieldMarker;
import com.selvara.forms.fields.BooleanField;
import com.selvara.forms.fields.CharField;
import com.selvara.forms.fields.DateField;
import com.selvara.forms.fields.DateTimeField;
import com.selvara.forms.fields.DecimalField;
import com.selvara.forms.fields.DoubleField;
import com.selvara.forms.fields.Field;
import com.selvara.forms.fields.IntegerField;
import com.selvara.forms.fields.LongField;
import com.selvara.forms.fields.ShortField;
import com.selvara.forms.forms.DeclarativeForm;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.Form;
import com.selvara.orm.DataModelManager;
import com.selvara.rest.forms.ModelForm;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /** Every field type, with the rules each can break. */
    public static class EveryFieldForm extends DeclarativeForm {
        /**
         * Required, with a length of 2 to 5: "abc" passes, "a" is too short, "toolong" is too
         * long, and an absent name is reported as required.
         */
        @CharFieldMarker(required = true, minLength = 2, maxLength = 5) CharField name;
        @BooleanFieldMarker BooleanField flag;
        @IntegerFieldMarker(minValue = 1, maxValue = 10) IntegerField count;
        @LongFieldMarker(maxValue = 100L) LongField big;
        @ShortFieldMarker(minValue = 0) ShortField small;
        @DoubleFieldMarker(minValue = 0.5, maxValue = 2.5) DoubleField ratio;
        /**
         * The decimal limits are given as strings, so they stay exact: 0.09 falls below 0.10.
         */
        @DecimalFieldMarker(minValue = "0.10", maxValue = "9.99") DecimalField price;
        @DateFieldMarker DateField day;
        @DateTimeFieldMarker DateTimeField moment;

        public EveryFieldForm(Map<String, Object> data) {
            super(data);
        }
    }

    /** Declares a field and its clean hook, for forms that extend it. */
    public static class TrimmedTitleForm extends DeclarativeForm {
        @CharFieldMarker CharField title;

        public TrimmedTitleForm(Map<String, Object> data) {
            super(data);
        }

        /**
         * The tests expect this hook to run for the title field even from an anonymous subclass,
         * and its return value is what lands in the cleaned data.
         */
        Object cleanTitle(Object value) {
            // Assumes the value is a String; any other type would throw ClassCastException.
            return ((String) value).trim();
        }
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
     * it reaches the last key.
     */
    private static Map<String, Object> input(Object... pairs) {
        Map<String, Object> data = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** The code of the field's error, or of the first rule it broke. */
    private static String code(Form form, String field) {
        // The next line throws NullPointerException if the field has no error, so callers only ask
        // about fields expected to fail.
        com.selvara.forms.forms.ValidationException error = form.getValidationExceptions().get(field);
        // When the error wraps children, the first child's code is the one compared.
        return error.getChildrenExceptions() != null ? error.getChildrenExceptions().get(0).getCode() : error.getCode();
    }

    private static String code(DefaultValidationExceptionCode code) {
        return code.getCode();
    }

    @Test
    public void aDeclarativeFormCleansGoodInputOfEveryType() {
        // Values come as text or already typed, and each field accepts either; big 100L sits
        // exactly at its maximum.
        EveryFieldForm form = new EveryFieldForm(input("name", "abc", "flag", "yes", "count", "7", "big", 100L,
                "small", (short) 3, "ratio", "2.5", "price", "9.99", "day", "2024-03-09", "moment", "2024-03-09 10:30:00"));
        // The readable exceptions serve as the assertion message, so a failure shows which fields
        // broke.
        assertTrue(form.getReadableValidationExceptions(), form.isValid());
        Map<String, Object> cleaned = form.getCleanedData();
        assertEquals("abc", cleaned.get("name"));
        assertEquals(Boolean.TRUE, cleaned.get("flag"));
        // "7" is cleaned to Integer 7, just as "yes" became Boolean.TRUE.
        assertEquals(7, cleaned.get("count"));
        assertEquals(100L, cleaned.get("big"));
        assertEquals((short) 3, cleaned.get("small"));
        // "2.5" equals maxValue 2.5, so the upper bound is inclusive.
        assertEquals(2.5, cleaned.get("ratio"));
        // compareTo rather than equals, because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("9.99").compareTo((BigDecimal) cleaned.get("price")));
        assertTrue(cleaned.get("day") != null && cleaned.get("moment") != null);

        // an offset is read, with or without seconds
        for (String moment : new String[] {"2024-03-09 10:30+0100", "2024-03-09 10:30:00.000+0100"}) {
            EveryFieldForm zoned = new EveryFieldForm(input("moment", moment));
            // The result is ignored: name is required and missing, yet the valid moment field is
            // still cleaned.
            zoned.isValid();
            // 10:30 at +0100 comes out as 09:30, so the cleaned value is moved to a zero offset,
            // both with and without seconds.
            assertEquals("2024-03-09 09:30", ((DateTime) zoned.getCleanedData().get("moment")).format("YYYY-MM-DD hh:mm"));
        }
        // a hook that the form's parent class declares runs; a plain declarative form validates
        Form inherited = new TrimmedTitleForm(input("title", " Congrès ")) { };
        assertTrue(inherited.isValid());
        assertEquals("Congrès", inherited.getCleanedData().get("title"));
        // A form with no annotated fields and no input is valid.
        assertTrue(new DeclarativeForm(input()).isValid());
    }

    @Test
    public void aDeclarativeFormReportsEachBrokenRule() {
        // Each value breaks one rule of its field: count 11 > 10, big 101 > 100, small -1 < 0,
        // ratio 0.4 < 0.5, price 0.09 < 0.10; the day, moment and flag strings cannot be parsed.
        EveryFieldForm form = new EveryFieldForm(input("name", "toolong", "count", "11", "big", 101L,
                "small", (short) -1, "ratio", 0.4, "price", "0.09", "day", "9 mars", "moment", "hier", "flag", "peut-être"));
        assertFalse(form.isValid());
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_LONG), code(form, "name"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG), code(form, "count"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG), code(form, "big"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL), code(form, "small"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL), code(form, "ratio"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL), code(form, "price"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE), code(form, "day"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE_TIME), code(form, "moment"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_BOOLEAN), code(form, "flag"));

        // "a" is one character, below minLength 2; "douze" is not a number; 3.0 is above the ratio
        // maximum of 2.5.
        EveryFieldForm shortOrMissing = new EveryFieldForm(input("name", "a", "count", "douze", "ratio", 3.0));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_SHORT), code(shortOrMissing, "name"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER), code(shortOrMissing, "count"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG), code(shortOrMissing, "ratio"));
        // With empty input, the required name reports VALUE_IS_REQUIRED.
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_REQUIRED), code(new EveryFieldForm(input()), "name"));

        // a number past the int range is not wrapped, and trailing letters are not a number
        EveryFieldForm unreadable = new EveryFieldForm(input("name", "abc", "count", "3000000000", "ratio", "1.5abc"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER), code(unreadable, "count"));
        assertEquals(code(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER), code(unreadable, "ratio"));
    }

    @Test
    public void aFormWithRegisteredFieldsComparesLimitsOfMixedNumberTypes() {
        // Fields are registered by name in populateFields instead of being declared; the
        // DecimalField limits 12.5 to 100 are strings, and the LongField limits 1L to 5L are
        // longs.
        Form form = new Form(input("amount", "12.5", "title", "")) {
            @Override
            protected void populateFields() {
                registerField("amount", new DecimalField(true, null, "12.5", "100"));
                registerField("title", new CharField(true, null));
                registerField("total", new LongField(false, null, 1L, 5L));
            }
        };
        // An Integer 6, set after construction, is checked against the Long maximum 5, so
        // comparing across number types must still report it as too big.
        form.setValueForProperty(6, "total");
        assertFalse(form.isValid());
        // amount equals its minimum of 12.5 and passes, so the lower bound is inclusive; the form
        // still fails because of the empty required title and total.
        assertFalse(form.getValidationExceptions().containsKey("amount"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG), code(form, "total"));
        // The cleaned data keeps accepted fields even when the form as a whole is invalid.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) form.getCleanedData().get("amount")));
    }

    @Test
    public void aModelFormDerivesItsFieldsFromTheNewsEntity() {
        // Built from the entity's description; as the cleaned data shows for favorite, the string
        // array names properties kept out of the form.
        ModelForm form = new ModelForm(null, DataModelManager.getInstance().getDataModel("csoec", RuntimeEnvironment.getApplication()).getEntity("CsoecNews"),
                null, new String[] {"favorite", "linksValue"});
        form.setValueForProperty("3001", "uuid");
        form.setValueForProperty("Congrès", "summaryTitle");
        // An int given for a double property is cleaned to the Double 1.705E9.
        form.setValueForProperty(1705000000, "creationTimestamp");
        assertTrue(form.getReadableValidationExceptions(), form.isValid());
        assertEquals(1.705E9, form.getCleanedData().get("creationTimestamp"));
        assertFalse(form.getCleanedData().containsKey("favorite"));

        form.setValueForProperty("", "summaryTitle");
        // 256 characters exceed what the entity allows for theme, and this is reported as too
        // long.
        form.setValueForProperty("x".repeat(256), "theme");
        assertFalse(form.isValid());
        assertTrue(form.getValidationExceptions().containsKey("summaryTitle"));
        assertEquals(code(DefaultValidationExceptionCode.VALUE_IS_TOO_LONG), code(form, "theme"));
        // The entity's implementation class is the CsoecNews model class itself.
        assertEquals(CsoecNews.class, DataModelManager.getInstance().getDataModel("csoec", RuntimeEnvironment.getApplication()).getEntity("CsoecNews").getImplementation());
    }
}
