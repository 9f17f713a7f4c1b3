/*
 * Implements JobStore over JobDao by storing each JobRecord as JSON text next to its id and
 * creation time, and keeps session names mapped to URLs.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.json.Json

class RoomJobStore(private val dao: JobDao) : JobStore {
    /**
     * Unknown keys are ignored on load, and defaults are written on save.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override suspend fun load() = dao.all().map { json.decodeFromString<JobRecord>(it.json) }

    override suspend fun save(job: JobRecord) {
        dao.put(StoredJob(job.id, job.createdAt, json.encodeToString(job)))
    }

    override suspend fun delete(id: String) {
        dao.delete(id)
    }

    /**
     * If names repeat, associate keeps the last URL for each name.
     */
    override suspend fun sessions() = dao.sessions().associate { it.name to it.url }

    override suspend fun session(name: String, url: String) {
        dao.session(StoredSession(name, url))
    }

    override suspend fun forget(name: String) {
        // Deletes the session row by its key; url and updated play no part in a delete.
        dao.forget(StoredSession(name, ""))
    }
}
