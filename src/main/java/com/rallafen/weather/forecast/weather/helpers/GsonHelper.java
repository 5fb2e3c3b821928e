/*
 * Parses JSON into an instance of a given class with Gson, returning null for null input or
 * malformed JSON. GsonTypeToken supplies the Type handed to Gson: a ParameterizedType whose raw
 * type and single type argument are both that class and which has no owner type. A new Gson
 * instance is built for every call.
 */
package com.rallafen.weather.forecast.weather.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GsonHelper {
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, new GsonTypeToken<>(clazz));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static class GsonTypeToken<T> implements ParameterizedType {

        private Class<T> type;

        public GsonTypeToken(Class<T> type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{
                    type
            };
        }

        @Override
        public Type getRawType() {
            return type;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
