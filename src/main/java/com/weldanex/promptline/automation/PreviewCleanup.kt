package com.weldanex.promptline.automation

import kotlinx.coroutines.delay

// Switches every marked code block to its preview once, then clears the marker.
internal suspend fun Runner.previewCleanup() {
  // Only unpressed Preview buttons are clicked. Removing the marker stops later passes from
  // revisiting the block.
  eval(
    "for(const block of document.querySelectorAll('pre[data-promptline-code-preview]')){const preview=k.one('button[aria-label=Preview][aria-pressed=false]',{root:block});if(preview)k.domClick(preview);block.removeAttribute('data-promptline-code-preview');}" +
      "return true;"
  )
  // Gives the page time to render previews.
  delay(200)
}
