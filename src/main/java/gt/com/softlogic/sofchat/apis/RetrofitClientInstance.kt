package gt.com.softlogic.sofchat.apis

import android.os.Handler
import android.os.Looper
import gt.com.softlogic.sofchat.ApplicationClass
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * One Retrofit for the backend. The system property sofchat.backend (for example
 * http://127.0.0.1:8080/) points it at another server, such as the stand-in in stubs/backend.
 */
object RetrofitClientInstance {

    val BASE_URL: String = System.getProperty("sofchat.backend") ?: "https://app.backend.example/"

    // Every call carries the token that is current when it is sent.
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${ApplicationClass.accessToken}")
                .build())
        }
        .build()

    // Scalars first, so Call<String> gets the raw body; callbacks run on the main thread.
    val retrofitInstance: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
