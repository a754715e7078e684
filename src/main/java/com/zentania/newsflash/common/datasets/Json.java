package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSON;

/**
 * The JSON form shared by the data classes (jackson-jr: public fields and bean accessors; unknown
 * fields are ignored when reading).
 */
final class Json {

    private Json() {
    }

    /**
     * Returns "" when the object cannot be written.
     */
    static String write(Object data) {
        try {
            return JSON.std.asString(data);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null on null, empty or bad input.
     */
    static <T> T read(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.std.beanFrom(type, json);
        } catch (Exception e) {
            return null;
        }
    }
}
