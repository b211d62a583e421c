/*
 * Provides Gson adapters for dates written with a zone offset, and for reading empty strings as
 * null where an object is expected.
 */
package ru.lifemart.android.utils.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTypeAdapter : TypeAdapter<Date>() {
    /**
     * Creates a new formatter on each call, since SimpleDateFormat is not thread-safe and one
     * adapter can serve many threads.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    override fun write(out: JsonWriter, value: Date?) {
        out.value(value?.let(format()::format))
    }

    override fun read(reader: JsonReader): Date? {
        // Consumes the null token so the reader stays in step, then returns null.
        if (reader.peek() == JsonToken.NULL) return reader.nextNull().let { null }
        val text = reader.nextString()
        // Rethrows a parse failure as JsonSyntaxException carrying the text, the error type Gson
        // callers already handle.
        return try { format().parse(text) } catch (e: ParseException) { throw JsonSyntaxException(text, e) }
    }
}

class NullableTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Strings and primitives are left to Gson, so "" stays "" in a String field. Returning
        // null tells Gson to use other factories.
        if (type.rawType == String::class.java || type.rawType.isPrimitive) return null
        // getDelegateAdapter skips this factory, which avoids recursing into it.
        val delegate = gson.getDelegateAdapter(this, type)
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) = delegate.write(out, value)

            override fun read(reader: JsonReader): T? {
                val json = elementAdapter.read(reader)
                // Reads the value as a tree first. JSON null, or a primitive whose text is empty
                // such as "", yields null; anything else goes to the delegate.
                return if (json.isJsonNull || json.isJsonPrimitive && json.asString.isEmpty()) null else delegate.fromJsonTree(json)
            }
        }
    }
}
