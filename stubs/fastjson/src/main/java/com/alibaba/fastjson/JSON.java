/*
 * Stand-in for fastjson's JSON facade (outside code, not in this repo), written from the repo's callers.
 * Parsing and writing are handed to Jackson. Beans map through their getters and setters (and public
 * fields); @JSONField(name = ...) renames a key, @JSONField(deserialize = false) leaves a key out when
 * reading. Keys the bean does not know are skipped, or handed to an ExtraProcessor. Null values are
 * not written, bean properties are written in name order and map keys always as JSON strings.
 * Untyped JSON becomes JSONObject (keeping the key order of the text) and JSONArray, with Integer,
 * Long or BigInteger for whole numbers and BigDecimal for the others.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessor;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JSON {

    static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new SimpleModule("fastjson")
                    .addDeserializer(Object.class, new JsonDeserializer<Object>() {
                        @Override
                        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                            return toJava(ctxt.readTree(p));
                        }
                    })
                    .setDeserializerModifier(new BeanDeserializerModifier() {
                        @Override
                        public List<BeanPropertyDefinition> updateProperties(DeserializationConfig config,
                                BeanDescription beanDesc, List<BeanPropertyDefinition> props) {
                            List<BeanPropertyDefinition> read = new ArrayList<>();
                            for (BeanPropertyDefinition prop : props) {
                                if (!(notRead(prop.getField()) || notRead(prop.getSetter()))) {
                                    read.add(prop);
                                }
                            }
                            return read;
                        }
                    }))
            .annotationIntrospector(new NopAnnotationIntrospector() {
                @Override
                public PropertyName findNameForSerialization(Annotated a) {
                    return jsonName(a);
                }

                @Override
                public PropertyName findNameForDeserialization(Annotated a) {
                    return jsonName(a);
                }
            })
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, MapperFeature.PROPAGATE_TRANSIENT_MARKER)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            // fastjson reads line breaks and tabs left raw inside strings
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL,
                    JsonInclude.Include.NON_NULL))
            .build();

    private static PropertyName jsonName(Annotated a) {
        JSONField field = a.getAnnotation(JSONField.class);
        return field == null || field.name().isEmpty() ? null : PropertyName.construct(field.name());
    }

    private static boolean notRead(AnnotatedMember member) {
        JSONField field = member == null ? null : member.getAnnotation(JSONField.class);
        return field != null && !field.deserialize();
    }

    /** Turns a Jackson tree into JSONObject, JSONArray, String, Boolean, a Number or null. */
    static Object toJava(JsonNode node) {
        if (node == null) {
            return null;
        } else if (node.isObject()) {
            // The parsed object keeps the key order of the text; fastjson itself gives an
            // unordered map unless Feature.OrderedField is set.
            JSONObject object = new JSONObject(true);
            for (Map.Entry<String, JsonNode> entry : node.properties()) {
                object.put(entry.getKey(), toJava(entry.getValue()));
            }
            return object;
        } else if (node.isArray()) {
            JSONArray array = new JSONArray();
            for (JsonNode item : node) {
                array.add(toJava(item));
            }
            return array;
        } else if (node.isNumber()) {
            return node.isFloatingPointNumber() ? node.decimalValue() : node.numberValue();
        } else if (node.isTextual()) {
            return node.textValue();
        } else if (node.isBoolean()) {
            return node.booleanValue();
        }
        return null;
    }

    /**
     * Gives value as clazz: as it is when it already is one, a JSONObject or JSONArray from JSON text,
     * anything else converted by Jackson (numbers and numeric text to numbers, maps to beans).
     */
    static <T> T cast(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        if (value instanceof String && JSON.class.isAssignableFrom(clazz)) {
            return clazz.cast(parse((String) value));
        }
        return MAPPER.convertValue(value, clazz);
    }

    private static <T> T read(String text, JavaType type, ExtraProcessor processor) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        ObjectReader reader = MAPPER.readerFor(type);
        if (processor != null) {
            reader = reader.withHandler(new DeserializationProblemHandler() {
                @Override
                public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser p,
                        JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName) throws IOException {
                    processor.processExtra(beanOrClass, propertyName, ctxt.readValue(p, Object.class));
                    return true;
                }
            });
        }
        try {
            return reader.readValue(text);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static Object parse(String text) {
        return read(text, MAPPER.constructType(Object.class), null);
    }

    /**
     * The features are ignored here, unlike fastjson, which applies them while parsing; the same
     * holds for the other parseObject overload below.
     */
    public static JSONObject parseObject(String text, Feature... features) {
        Object value = parse(text);
        if (value != null && !(value instanceof JSONObject)) {
            throw new JSONException("not a JSON object: " + text);
        }
        return (JSONObject) value;
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return read(text, MAPPER.constructType(clazz), null);
    }

    public static <T> T parseObject(String text, Type type, ExtraProcessor processor, Feature... features) {
        return read(text, MAPPER.constructType(type), processor);
    }

    public static JSONArray parseArray(String text) {
        Object value = parse(text);
        if (value != null && !(value instanceof JSONArray)) {
            throw new JSONException("not a JSON array: " + text);
        }
        return (JSONArray) value;
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return read(text, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz), null);
    }

    /** Turns a bean, map or collection into JSONObject / JSONArray form; JSON values come back as they are. */
    public static Object toJSON(Object javaObject) {
        return javaObject instanceof JSON ? javaObject : toJava(MAPPER.valueToTree(javaObject));
    }

    /**
     * Serializer features are ignored, unlike fastjson, where for example WriteMapNullValue writes
     * null values and PrettyFormat indents; so nulls are always left out and the output is never
     * indented.
     */
    public static String toJSONString(Object object, SerializerFeature... features) {
        return toJSONString(object, null, features);
    }

    /**
     * The filter applies only to bean properties, because it is attached through a bean serializer
     * modifier. Map entries pass unfiltered, unlike fastjson, whose ValueFilter also sees map
     * values.
     */
    public static String toJSONString(Object object, ValueFilter filter, SerializerFeature... features) {
        ObjectMapper mapper = MAPPER;
        if (filter != null) {
            mapper = MAPPER.copy().registerModule(new SimpleModule("fastjson-filter")
                    .setSerializerModifier(new BeanSerializerModifier() {
                        @Override
                        public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
                                BeanDescription beanDesc, List<BeanPropertyWriter> props) {
                            List<BeanPropertyWriter> filtered = new ArrayList<>();
                            for (BeanPropertyWriter prop : props) {
                                filtered.add(new BeanPropertyWriter(prop) {
                                    @Override
                                    public void serializeAsField(Object bean, JsonGenerator gen,
                                            SerializerProvider prov) throws Exception {
                                        Object value = filter.process(bean, getName(), get(bean));
                                        if (value != null) {
                                            gen.writeFieldName(getName());
                                            prov.defaultSerializeValue(value, gen);
                                        }
                                    }
                                });
                            }
                            return filtered;
                        }
                    }));
        }
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The features are ignored here as well; the writer is not closed because AUTO_CLOSE_TARGET is
     * disabled on the mapper.
     */
    public static void writeJSONString(Writer writer, Object object, SerializerFeature... features) {
        try {
            MAPPER.writeValue(writer, object);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
