// Stand-in for the JSON library the callers name: hands on to Gson (public fields in and out).
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JSON {

    private static final Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return (List<T>) gson.fromJson(text, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return gson.fromJson(text, clazz);
    }

    public static String toJSONString(Object object) {
        return gson.toJson(object);
    }
}
