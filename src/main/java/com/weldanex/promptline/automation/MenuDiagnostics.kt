/*
 * Builds JavaScript source that, when run in a page, returns a diagnostic snapshot of the prompt
 * composer, the menu opener and any visible popup controls. The three selectors are inserted as
 * JSON string literals, so quotes and backslashes in them cannot break the script. The text ends
 * in a top-level return, so it only works when evaluated as a function body. It also expects a
 * page-side `k` helper and `window.__promptlineControls` to exist before it runs.
 */
package com.weldanex.promptline.automation

import kotlinx.serialization.json.JsonPrimitive

object MenuDiagnostics {
    /**
     * Builds a page script that reports the composer, its controls, the menu opener
     * and the visible popup controls matched against the given selectors.
     */
    fun script(input: String, button: String = "", items: String = ""): String {
        // Selectors are embedded as JSON string literals.
        fun quote(value: String) = JsonPrimitive(value).toString()
        // Popup controls are gathered from every visible menu or dialog surface and passed through
        // a Set, so a button inside two nested surfaces appears once. Controls that hold an
        // editable field are dropped, and the list is capped at 40. Composer controls are capped
        // at 20 and omit labels. Text values collapse whitespace and are cut to 160 characters.
        // The route is "home" for "/", "conversation" for a path such as "/c/abc", and "other"
        // otherwise. unmatchedPopupControls counts popup controls that the items selector did not
        // match.
        return """
            const short=s=>String(s||'').replace(/\s+/g,' ').trim().slice(0,160);
            const rect=e=>{const r=e.getBoundingClientRect();return {x:Math.round(r.x),y:Math.round(r.y),width:Math.round(r.width),height:Math.round(r.height)};};
            const control=(e,labels=true)=>({tag:e.tagName.toLowerCase(),role:e.getAttribute('role')||'',...(labels?{label:short(k.label(e))}:{}),disabled:k.disabled(e),expanded:e.getAttribute('aria-expanded'),checked:e.getAttribute('aria-checked'),hasPopup:e.getAttribute('aria-haspopup'),testId:short(e.getAttribute('data-testid')||e.getAttribute('data-test-id')),icons:[...e.querySelectorAll('mat-icon,svg use')].slice(0,5).map(i=>({name:short(i.getAttribute('data-mat-icon-name')||i.getAttribute('fonticon')),sprite:short((i.getAttribute('href')||i.getAttribute('xlink:href')||'').split('#')[1])})),rect:rect(e)});
            const surfaces=k.all('[role=menu], [role=dialog], [data-radix-menu-content], [data-radix-popper-content-wrapper]',{visible:true});
            const inPopup=e=>surfaces.some(root=>root.contains(e));
            const configured=k.all(${quote(items)},{visible:true});
            const elements=[...new Set(surfaces.flatMap(root=>k.all('button, [role^=menuitem], [role=option], [role=button]',{root,visible:true})))].filter(e=>!e.isContentEditable&&!e.querySelector('[contenteditable=true],textarea,input')).slice(0,40);
            const opener=k.one(${quote(button)},{visible:true});
            const composer=k.one(${quote(input)},{visible:true});
            const composerRoot=window.__promptlineControls.rootFor(${quote(input)});
            const composerControls=composerRoot?k.all('button,gem-button,gem-icon-button',{visible:true,root:composerRoot}).filter(e=>!e.querySelector('[contenteditable=true],textarea,input')).slice(0,20).map(e=>control(e,false)):[];
            return {page:{host:location.hostname,route:location.pathname==='/'?'home':location.pathname.startsWith('/c/')?'conversation':'other',language:document.documentElement.lang,languages:navigator.languages.slice(0,5),readyState:document.readyState,userAgent:navigator.userAgent,maxTouchPoints:navigator.maxTouchPoints,width:innerWidth,height:innerHeight,dpr:devicePixelRatio,visualViewport:window.visualViewport?{width:visualViewport.width,height:visualViewport.height,scale:visualViewport.scale}:null},
                composer:{present:!!composer,characters:composer?k.textOf(composer).length:0},composerControls,button:opener?control(opener):null,
                popupCount:surfaces.length,controls:elements.map(e=>control(e)),configuredMatchCount:configured.length,
                matchingItems:configured.filter(inPopup).slice(0,40).map(e=>control(e)),
                unmatchedPopupControls:elements.filter(e=>!configured.includes(e)).length};
        """.trimIndent()
    }
}
