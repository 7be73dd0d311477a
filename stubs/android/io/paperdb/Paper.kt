// Stand-in for io.paperdb Paper (not served here): a key-value store kept in files under the
// app's files dir, one file a key, that survives a restart. Kryo does the serialisation.
package io.paperdb

import android.content.Context
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import org.objenesis.strategy.StdInstantiatorStrategy
import java.io.File

object Paper {

    private lateinit var book: Book

    fun init(context: Context) {
        book = Book(File(context.filesDir, "io.paperdb").apply { mkdirs() })
    }

    fun book(): Book = book

    class Book(private val folder: File) {

        private val kryo = Kryo().apply {
            isRegistrationRequired = false
            references = true
            instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
        }

        private fun file(key: String) = File(folder, "$key.pt")

        /**
         * Accepts a null value, unlike Paper, which throws PaperDbException for null root values;
         * a failed rename throws IllegalStateException here.
         */
        @Synchronized
        fun <T> write(key: String, value: T): Book {
            val temp = File(folder, "$key.tmp")
            Output(temp.outputStream()).use { kryo.writeClassAndObject(it, value) }
            if (!temp.renameTo(file(key))) throw IllegalStateException("Can't write $key")
            return this
        }

        @Synchronized
        @Suppress("UNCHECKED_CAST")
        fun <T> read(key: String, defaultValue: T): T {
            val file = file(key)
            if (!file.exists()) return defaultValue
            return Input(file.inputStream()).use { kryo.readClassAndObject(it) as T } ?: defaultValue
        }
    }
}
