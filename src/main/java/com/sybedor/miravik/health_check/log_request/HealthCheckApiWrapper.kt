/*
 * Turns app-side JSON health-check data into a service request through the shared ApiClient and
 * fetches the resulting report. logHealthCheck rebuilds a HealthCheckBody from a JSONObject, posts
 * it, and returns the HTTP status plus any pdf link from the reply. getHealthCheckPdf downloads a
 * file from such a link to local storage. Both suspend methods catch exceptions, log them through
 * FileLogger and turn them into fixed status values, so callers see failures only as status codes.
 */
package com.sybedor.miravik.health_check.log_request

import com.sybedor.miravik.health_check.log_request.request_body.HealthCheckBody
import com.sybedor.miravik.health_check.log_request.request_body.Module
import com.sybedor.miravik.health_check.log_request.request_body.Result
import com.sybedor.miravik.health_check.log_request.request_body.SmogInfo
import com.sybedor.miravik.utils.FileLogger
import network.ApiClient
import network.HealthCheckResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

public class HealthCheckApiWrapper {


    /**
     * Downloads url into file and returns the HTTP code. Any reply other than a 200 with a body
     * returns its code as-is, without opening the file.
     */
    suspend fun getHealthCheckPdf(url: String, file: File): Int {
        try {
            // Make the request using Retrofit
            val response = ApiClient.instance.service().fetchPdf(url)
            val body = response.body()


            // isSuccessful alone admits every 2xx code, so the extra check limits writing to
            // exactly 200.
            if (response.isSuccessful && body != null && response.code() == 200) {
                // Switch to IO dispatcher for file operations
                withContext(Dispatchers.IO) {
                    body.byteStream().use { inputStream ->
                        FileOutputStream(file).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }

                return response.code()
            } else {
                return response.code()
            }
        } catch (e: Exception) {
            // Any failure ends here, whether from the network or from writing the file, and is
            // reported as 404, the same value a real 404 reply would return.
            FileLogger.error("HealthCheckApiWrapper", e.toString())
        }

        return 404
    }

    /**
     * Builds the request from json, sends it, and returns its status and pdf link. A missing or
     * wrongly typed required key gives status 400 before any request is made; any other exception
     * gives 500.
     */
    suspend fun logHealthCheck(json: JSONObject): HealthCheckResult {
        try {

            val modulesArray = json.getJSONArray("modules")
            val modulesList = mutableListOf<Module>()

            // Modules and their results keep their array order. For example, two modules holding
            // three results each give a modulesList of two Module objects with three Result
            // entries apiece.
            for (i in 0 until modulesArray.length()) {
                val moduleObject = modulesArray.getJSONObject(i)

                val resultsArray = moduleObject.getJSONArray("results")
                val resultsList = mutableListOf<Result>()
                for (j in 0 until resultsArray.length()) {
                    val resultObject = resultsArray.getJSONObject(j)
                    resultsList.add(
                        Result(
                            code = resultObject.getString("code"),
                            codeDescription = resultObject.getString("codeDescription"),
                            status = resultObject.getString("status")
                        )
                    )
                }

                val module = Module(
                    acronym = moduleObject.getString("acronym"),
                    description = moduleObject.getString("description"),
                    requestId = moduleObject.getString("requestId"),
                    responseId = moduleObject.getString("responseId"),
                    results = resultsList,
                    category = moduleObject.getString("category")
                )

                modulesList.add(module)
            }

            // smogInfo and its incomplete, complete and milOn keys are all required. An empty
            // array just gives an empty list.
            val smogInfoObject = json.getJSONObject("smogInfo")


            val incompleteArray = smogInfoObject.getJSONArray("incomplete")
            val completeArray = smogInfoObject.getJSONArray("complete")

            val incompleteList = mutableListOf<String>()
            val completeList = mutableListOf<String>()

            // Copy values from JSONArray to List
            for (i in 0 until incompleteArray.length()) {
                incompleteList.add(incompleteArray.getString(i))
            }

            for (i in 0 until completeArray.length()) {
                completeList.add(completeArray.getString(i))
            }

            val smogInfo = SmogInfo(
                incomplete = incompleteList,
                complete = completeList,
                milOn = smogInfoObject.getBoolean("milOn")
            )

            // Only these four top-level keys are optional; when absent they default to an empty
            // string, "unset", false and 0.
            val light = if (json.has("light")) json.getString("light") else ""
            val category = if (json.has("category")) json.getString("category") else "unset"
            val common = if (json.has("common")) json.getBoolean("common") else false
            val responseState = if (json.has("responseState")) json.getInt("responseState") else 0


            // The request always sends requestType as null; a pdf link comes back only in the response.
            val healthCheckObject = HealthCheckBody(
                type = json.getString("type"),
                vin = json.getString("vin"),
                ble = json.getBoolean("ble"),
                year = json.getInt("year"),
                manufacturer = json.getString("man"),
                model = json.getString("model"),
                engine = json.getString("engine"),
                obd2 = json.getString("obd2"),
                sensorFirmwareVersion = json.getString("sensorfw"),
                customerId = json.getString("cusID"),
                region = json.getString("region"),
                cve = json.getString("cve"),
                cvy = json.getString("cvy"),
                cvm = json.getString("cvm"),
                version = json.getString("version"),
                macAddress = json.getString("mac"),
                timestamp = json.getString("timestamp"),
                accountId = json.getString("accountID"),
                wifi = json.getBoolean("wifi"),
                odo = json.getString("odo"),
                isOdometerMetric = json.getString("odoIsMetric"),
                smogInfo = smogInfo,
                timezone = json.getString("timezone"),
                modules = modulesList,
                requestType = null,
                light = light,
                category = category,
                common = common,
                responseState = responseState,
            )
            // Whatever status the server returns is passed back, so a server error code arrives as
            // a normal result rather than through the catch blocks.
            val response = ApiClient.instance.service().logHealthCheck(healthCheckObject)
            val status = response.code()
            // Retrofit gives a null body for non-2xx replies, so uri then comes back null.
            val responseBody = response.body()

            return HealthCheckResult(status = status, uri = responseBody?.pdf)
        } catch (je: JSONException) {
            FileLogger.error("HealthCheckApiWrapper", "JSON parsing error: ${je.message}")
            // This branch sits ahead of the general Exception branch; otherwise parsing failures
            // would be reported as 500.
            return HealthCheckResult(status = 400, uri = null)
        } catch (e: Exception) {
            FileLogger.error("HealthCheckApiWrapper", "Network or other error: ${e.message}")
            // Covers network failures and any other error raised by the service call.
            return HealthCheckResult(status = 500, uri = null)
        }

    }
}
