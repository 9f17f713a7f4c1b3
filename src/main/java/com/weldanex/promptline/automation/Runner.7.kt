package com.weldanex.promptline.automation

import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.Sketch
import com.weldanex.promptline.data.Stroke
import com.weldanex.promptline.data.string
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

// This file is an excerpt of the Runner class. It shows the part that attaches a sketch:
// it opens the sketch menu and canvas, clicks the pen and the colours, and draws each stroke.
// Members of Runner used here and declared elsewhere in the class:
//   fun q(text: String): String
//   suspend fun eval(body: String): JsonElement
//   private suspend fun exists(selector: String): Boolean
//   private suspend fun click(selector: String, text: String? = null)
//   private suspend fun waitFor(description: String, timeout: Long, test: suspend () -> Boolean)
//   private suspend fun type(prompt: String)
class Runner(private val provider: Provider) {

    private suspend fun attachSketch(sketch: Sketch) {
        // An empty sketch returns before the trigger is typed, so the prompt is left untouched.
        if (sketch.strokes.isEmpty()) return
        val config = provider.raw["sketch"] as? JsonObject
            ?: throw IllegalStateException("Sketch is not configured for ${provider.name}")

        type(config.string("trigger", "@"))
        waitFor("sketch menu", 4_000) { exists(config.string("menuItem")) }
        click(config.string("menuItem"), text = config.string("menuItemText", "Sketch"))
        waitFor("sketch canvas", 8_000) { exists(config.string("canvas")) }

        val pen = config.string("pen")
        // The pen click is optional; a blank selector leaves the canvas default tool.
        if (pen.isNotBlank()) click(pen)
        // Strokes without points are skipped because the replay script reads the first and last
        // point, which an empty list lacks.
        for (stroke in sketch.strokes.filter { it.points.isNotEmpty() }) {
            val color = config.string("color").replace("{color}", stroke.color)
            // A blank stroke colour, or no colour selector configured, skips the click, so the
            // stroke is drawn in whatever colour was last selected.
            if (stroke.color.isNotBlank() && color.isNotBlank()) {
                click(color)
                delay(60)
            }
            // The stroke is serialised to JSON and inlined as a script literal, so the script sees
            // the same points and colour.
            val encoded = Settings.json.encodeToString(Stroke.serializer(), stroke)
            // Replays the stroke on the canvas as synthetic pointer events; points are relative to the canvas size.
            eval(
                """const cv=k.one(${q(config.string("canvas"))},{visible:true});const r=cv.getBoundingClientRect();const ev=(type,p)=>cv.dispatchEvent(new PointerEvent(type,{bubbles:true,cancelable:true,pointerId:1,pointerType:'mouse',isPrimary:true,button:0,buttons:type==='pointerup'?0:1,pressure:type==='pointerup'?0:0.5,clientX:r.left+p[0]*r.width,clientY:r.top+p[1]*r.height}));const s=$encoded;ev('pointerdown',s.points[0]);for(const p of s.points.slice(1))ev('pointermove',p);ev('pointerup',s.points[s.points.length-1]);return true;"""
            )
            delay(60)
        }
        click(config.string("attach"))
        // The canvas disappearing is taken as the sign that the attach finished.
        waitFor("sketch editor to close", 10_000) { !exists(config.string("canvas")) }
        delay(1_000)
    }
}
