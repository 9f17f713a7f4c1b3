// Page helpers bound as `k` in every page script. This file is prepended to every script, often
// at the page's top level, so it declares nothing at top level and installs only once per page.
(() => {
  if (window.__kdp && window.__kdp.version === 1) return;
  const ids = new WeakMap();
  let nextId = 0;
  const text = el => (el ? el.innerText ?? el.textContent ?? '' : '');
  const field = el => !!el && (el.tagName === 'TEXTAREA' || el.tagName === 'INPUT');
  // Blank or invalid selectors and a missing root match nothing instead of throwing.
  const query = (selector, options) => {
    const root = options && 'root' in options ? options.root : document;
    if (!root || typeof selector !== 'string' || !selector.trim()) return [];
    try { return [...root.querySelectorAll(selector)]; } catch (e) { return []; }
  };
  const visible = el => {
    if (!el || !el.isConnected) return false;
    const r = el.getBoundingClientRect();
    if (!(r.width > 0 && r.height > 0)) return false;
    const s = getComputedStyle(el);
    return s.display !== 'none' && s.visibility !== 'hidden' && s.visibility !== 'collapse';
  };
  const all = (selector, options) => {
    const found = query(selector, options);
    return options && options.visible ? found.filter(visible) : found;
  };
  const one = (selector, options) => {
    if (!(options && options.visible)) return query(selector, options)[0] || null;
    return query(selector, options).find(visible) || null;
  };
  const squash = s => String(s || '').replace(/\s+/g, ' ').trim();
  const label = el => {
    if (!el || !el.getAttribute) return '';
    const labelledBy = (el.getAttribute('aria-labelledby') || '').split(/\s+/)
      .map(id => id && document.getElementById(id)).filter(Boolean).map(text).join(' ');
    return squash(el.getAttribute('aria-label')) || squash(labelledBy) || squash(el.getAttribute('title')) || squash(text(el));
  };
  const caretToEnd = el => {
    if (!el) return false;
    el.focus({ preventScroll: true });
    if (field(el)) {
      const end = el.value.length;
      try { el.setSelectionRange(end, end); } catch (e) { /* input types without a selection */ }
      return true;
    }
    const range = document.createRange();
    range.selectNodeContents(el);
    range.collapse(false);
    const selection = getSelection();
    selection.removeAllRanges();
    selection.addRange(range);
    return true;
  };
  const textOf = el => (!el ? '' : field(el) ? el.value : text(el));
  const clear = el => {
    if (!el) return false;
    if (!textOf(el).trim()) return true;
    if (field(el)) {
      // The prototype's setter, so frameworks that track the value see the change.
      Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value').set.call(el, '');
      el.dispatchEvent(new Event('input', { bubbles: true }));
      return el.value === '';
    }
    // Deleting through the editing commands lets the editor update its own model.
    el.focus({ preventScroll: true });
    const range = document.createRange();
    range.selectNodeContents(el);
    getSelection().removeAllRanges();
    getSelection().addRange(range);
    try { document.execCommand('delete', false); } catch (e) { /* fall through */ }
    if (textOf(el).trim()) {
      // DOM methods, not innerHTML, which Trusted Types pages reject.
      const p = document.createElement('p');
      p.appendChild(document.createElement('br'));
      el.replaceChildren(p);
      el.dispatchEvent(new Event('input', { bubbles: true }));
    }
    return !textOf(el).trim();
  };
  const domClick = el => {
    if (!el) return false;
    const r = el.getBoundingClientRect();
    const at = { bubbles: true, cancelable: true, composed: true, view: window, button: 0,
      clientX: r.left + r.width / 2, clientY: r.top + r.height / 2 };
    const Pointer = window.PointerEvent || MouseEvent;
    const pointer = { ...at, pointerId: 1, pointerType: 'mouse', isPrimary: true };
    el.dispatchEvent(new Pointer('pointerdown', { ...pointer, buttons: 1 }));
    el.dispatchEvent(new MouseEvent('mousedown', { ...at, buttons: 1 }));
    el.dispatchEvent(new Pointer('pointerup', pointer));
    el.dispatchEvent(new MouseEvent('mouseup', at));
    el.click();
    return true;
  };
  const mark = el => {
    document.querySelectorAll('[data-kdp-target]').forEach(e => e !== el && e.removeAttribute('data-kdp-target'));
    if (el) el.setAttribute('data-kdp-target', 'true');
    return !!el;
  };
  const center = el => {
    if (el && el.scrollIntoView) el.scrollIntoView({ block: 'center', inline: 'center', behavior: 'instant' });
    return !!el;
  };
  const hash = s => {
    let h = 0x811c9dc5;
    for (let i = 0; i < s.length; i++) h = Math.imul(h ^ s.charCodeAt(i), 0x01000193);
    return (h >>> 0).toString(36);
  };
  // The last reply: nested matches (a turn and the message inside it) count once, by the innermost
  // match, while text and images are read from the outermost match holding it.
  const response = (responseSel, responseTextSel, minImageSize, imageSelector) => {
    const matches = query(responseSel);
    // In document order a match's descendants follow it directly, so checking the next one suffices.
    const replies = matches.filter((e, i) => !(matches[i + 1] && e.contains(matches[i + 1])));
    const last = replies[replies.length - 1];
    const root = last ? matches.find(o => o.contains(last)) : null;
    if (!root) return { count: 0, id: 0, text: '', html: '', content: '', fingerprint: '', images: [] };
    if (!ids.has(root)) ids.set(root, ++nextId);
    const id = ids.get(root);
    const found = responseTextSel && responseTextSel.trim() ? query(responseTextSel, { root }) : [root];
    const parts = found.filter((e, i) => !found.slice(0, i).some(o => o.contains(e)));
    const replyText = parts.map(e => text(e).trim()).filter(Boolean).join('\n\n');
    const images = [...new Set(query(imageSelector, { root }).filter(img => {
      const r = img.getBoundingClientRect();
      return Math.max(img.naturalWidth || 0, img.naturalHeight || 0, r.width, r.height) >= minImageSize;
    }).map(img => img.currentSrc || img.src || '').filter(Boolean))];
    return {
      count: replies.length,
      id,
      text: replyText,
      html: parts.map(e => e.innerHTML).join('\n'),
      content: squash(root.textContent),
      fingerprint: `${id}:${replies.length}:${replyText.length}:${hash(replyText + '\n' + images.join('\n'))}`,
      images,
    };
  };
  const b64ToFile = f => {
    const bytes = Uint8Array.from(atob(f.data), c => c.charCodeAt(0));
    return new File([bytes], f.name, { type: f.mime || f.type || 'application/octet-stream' });
  };
  const editors = '[contenteditable]:not([contenteditable="false"]), textarea';
  const quiet = el => {
    if (!el || el.hasAttribute('data-kdp-inputmode')) return;
    el.setAttribute('data-kdp-inputmode', el.getAttribute('inputmode') || '');
    el.setAttribute('inputmode', 'none');
  };
  // While on, editors (including ones rendered later) get inputmode="none" before they take focus.
  const suppressKeyboard = on => {
    window.__kdp.suppressing = !!on;
    if (on) {
      document.querySelectorAll(editors).forEach(quiet);
    } else {
      document.querySelectorAll('[data-kdp-inputmode]').forEach(el => {
        const before = el.getAttribute('data-kdp-inputmode');
        if (before) el.setAttribute('inputmode', before); else el.removeAttribute('inputmode');
        el.removeAttribute('data-kdp-inputmode');
      });
    }
    return true;
  };
  const onInteract = e => {
    if (window.__kdp.suppressing && e.target && e.target.closest) quiet(e.target.closest(editors));
  };
  for (const type of ['pointerdown', 'focusin']) document.addEventListener(type, onInteract, true);
  window.__kdp = {
    version: 1, suppressing: false, one, all, last: (s, o) => all(s, o).pop() || null, visible,
    disabled: el => !!el && (el.disabled === true || el.getAttribute('aria-disabled') === 'true' || !!el.closest('[inert]')),
    label, textOf, clear, caretToEnd, domClick, mark, center, response, b64ToFile, suppressKeyboard,
  };
})();
