/*
 * Adapts an ApiRoutes instance to a suspending function type, so each ApiRequest gets the
 * JsonElement that routes.handle produces.
 */
package com.weldanex.promptline.service

import com.weldanex.promptline.api.ApiRequest
import com.weldanex.promptline.api.ApiRoutes
import kotlinx.serialization.json.JsonElement

internal class ApiRouteHandler(
    private val routes: ApiRoutes,
) : suspend (ApiRequest) -> JsonElement {
    override suspend fun invoke(request: ApiRequest): JsonElement =
        routes.handle(request)
}
