/*
 * Stores values in Redis as fastjson text that records each object's class name, and turns that
 * text back into objects of the recorded class. Plain and hash values pass through toJson on every
 * write and fromJson on every read, so the text in these keys is JSON, not the bare value. The
 * shared parser config accepts recorded class names that begin with com.ho., so such objects come
 * back as their own type.
 */
package com.ho.common.tools.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis 操作: 值以带类名的 JSON 保存, 读出时还原为保存时的类型
 */
@Service
public class RedisService {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept("com.ho.");
    }

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public void set(String key, Object value) {
        stringRedisTemplate.opsForValue().set(key, toJson(value));
    }

    public Object get(String key) {
        return fromJson(stringRedisTemplate.opsForValue().get(key));
    }

    public Boolean hasKey(String key) {
        return stringRedisTemplate.hasKey(key);
    }

    public Boolean expire(String key, long timeout, TimeUnit unit) {
        return stringRedisTemplate.expire(key, timeout, unit);
    }

    public void hset(String key, String field, Object value) {
        stringRedisTemplate.opsForHash().put(key, field, toJson(value));
    }

    public Object hget(String key, String field) {
        return fromJson((String) stringRedisTemplate.opsForHash().get(key, field));
    }

    public Map<Object, Object> hgetall(String key) {
        Map<Object, Object> result = new HashMap<>();
        // Field names are kept as Redis returns them; only the values are decoded.
        stringRedisTemplate.opsForHash().entries(key).forEach((k, v) -> result.put(k, fromJson((String) v)));
        return result;
    }

    public void hmset(String key, Map<String, Object> map) {
        Map<String, String> values = new HashMap<>();
        map.forEach((k, v) -> values.put(k, toJson(v)));
        // All fields are encoded first and then sent to Redis in one putAll call.
        stringRedisTemplate.opsForHash().putAll(key, values);
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteClassName);
    }

    private static Object fromJson(String text) {
        // A missing key or field gives null without parsing. The text written for a null value
        // also parses back to null.
        return text == null ? null : JSON.parse(text, PARSER_CONFIG);
    }
}
