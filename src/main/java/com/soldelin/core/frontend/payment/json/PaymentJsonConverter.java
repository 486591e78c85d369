/*
 * Turns objects into JSONObjects and back by reflection, using only the fields marked with
 * PaymentJsonField; unmarked fields such as PaymentProduct.PaymentProductType are skipped both
 * ways. ConvertToJson and GetJsonArrayFromList call each other to walk lists and nested objects.
 * CreateFromJson creates the instance, fills each marked field whose key is present, recurses for
 * nested objects and uses GetEnumValue for enums. Failures are logged through PayLog rather than
 * thrown.
 */
package com.soldelin.core.frontend.payment.json;

import com.soldelin.core.frontend.payment.enums.IPaymentEnum;
import com.soldelin.core.frontend.payment.log.PayLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that converts data classes implementing {@link IJsonConvertable} to json and back.
 * Nested {@link IJsonConvertable} fields are converted recursively.
 */
public class PaymentJsonConverter {

    private static final String TAG = PaymentJsonConverter.class.getSimpleName();

    public static JSONObject ConvertToJson(IJsonConvertable data) {
        if (data == null) {
            PayLog.v(TAG, "cannot convert to json, object is null");
            return null;
        }
        JSONObject ret = new JSONObject();

        try {
            // getDeclaredFields returns only fields declared on the class itself, so marked fields
            // inherited from a superclass are neither written nor read.
            for (Field field : data.getClass().getDeclaredFields()) {
                for (Annotation annotation : field.getDeclaredAnnotations()) {
                    if (annotation instanceof PaymentJsonField) {
                        String fieldname = field.getName();
                        Object value = field.get(data);
                        // A null value matches none of the instanceof tests and falls through to
                        // the final branch.
                        if (value instanceof List) {
                            ret.put(fieldname, GetJsonArrayFromList((List) value));
                        }else if (value instanceof Enum) {
                            // Enums are written as their ordinal, while GetEnumValue reads them
                            // back by getValue, so a round trip holds only where the two agree, as
                            // in PaymentEnvironment, whose codes 0 to 3 match its ordinals.
                            ret.put(fieldname, ((Enum) value).ordinal());
                        }else if (value instanceof IJsonConvertable) {
                            ret.put(fieldname, ConvertToJson((IJsonConvertable) value));
                        }else {
                            ret.put(fieldname, value);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            PayLog.e(TAG, "error while accessing field " + e.getLocalizedMessage());
        } catch (JSONException e) {
            PayLog.e(TAG, "error while parsing json " + e.getLocalizedMessage());
        }
        return ret;
    }

    private static JSONArray GetJsonArrayFromList(List value) {
        JSONArray ret = new JSONArray();

        for (int i = 0; i < value.size(); i++) {
            // Elements that are not IJsonConvertable, such as Strings, are left out, so the array
            // can be shorter than the list.
            if (value.get(i) instanceof IJsonConvertable) {
                ret.put(ConvertToJson((IJsonConvertable) value.get(i)));
            }
        }
        return ret;
    }

    /**
     * The class needs a public no-arg constructor. Keys missing from the json leave the field at
     * its default. Malformed json, or a value that does not fit its field, gives null.
     */
    public static <T> T CreateFromJson(Class<T> classInfo, String json) {

        try {
            T data = classInfo.newInstance();
            JSONObject obj = new JSONObject(json);

            for (Field field : classInfo.getDeclaredFields()) {
                for (Annotation annotation : field.getDeclaredAnnotations()) {

                    if (annotation instanceof PaymentJsonField) {
                        if (obj.has(field.getName())) {

                            if (field.getType().isEnum()) {
                                field.set(data, GetEnumValue(data, obj, field));
                            }else if (IJsonConvertable.class.isAssignableFrom(field.getType())) {

                                // This branch comes before the null check, so a nested field sent
                                // as json null makes getJSONObject throw, and the whole result
                                // becomes null.
                                field.set(data, CreateFromJson(field.getType(), obj.getJSONObject(field.getName()).
                                        toString()));
                            }else if (obj.isNull(field.getName())) {

                                field.set(data, null);
                            }else if (field.getType() == List.class) {
                                ArrayList list = new ArrayList();
                                JSONArray array = obj.getJSONArray(field.getName());
                                for (int i = 0; i < array.length(); i++) {
                                    list.add(array.getString(i));
                                }
                                field.set(data, list);
                            }else {
                                // The raw json value is assigned as is, so its boxed type must fit
                                // the field: Integer into PriceInCents works, a decimal gives null.
                                field.set(data, obj.get(field.getName()));
                            }
                        }
                    }
                }
            }
            return data;
        } catch (JSONException e) {
            PayLog.e(TAG, "error while parsing json " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            PayLog.e(TAG, "illegal access ecxeption while parsing json " + e.getLocalizedMessage());
        } catch (InstantiationException e) {
            PayLog.e(TAG, "instantiation exception while parsing json " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            PayLog.e(TAG, "json value does not fit its field " + e.getLocalizedMessage());
        }
        return null;
    }

    private static Object GetEnumValue(Object data, JSONObject obj, Field field) throws JSONException {
        // A value that is not an int throws JSONException, which CreateFromJson catches and turns
        // into null; an int that matches no constant's getValue sets the field to null.
        int enumValue = obj.getInt(field.getName());

        for (int i = 0; i < field.getType().getEnumConstants().length; i++) {
            if (((IPaymentEnum) field.getType().getEnumConstants()[i]).getValue() == enumValue) {
                return field.getType().getEnumConstants()[i];
            }
        }
        return null;
    }
}
