package com.weldanex.promptline.data

/** Storage for job records and named session URLs. */
interface JobStore {
    suspend fun load(): List<JobRecord>
    suspend fun save(job: JobRecord)
    suspend fun delete(id: String)
    /**
     * Stores url under name; sessions() returns these name-to-URL pairs.
     */
    suspend fun session(name: String, url: String)
    suspend fun forget(name: String)
    suspend fun sessions(): Map<String, String>
}
