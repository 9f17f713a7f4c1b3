// Finds composer menu openers and menu items by configured selectors and page attributes. Runs
// after page-kit.js in every script; like it, it declares nothing at top level and installs once.
(() => {
  if (window.__promptlineControls && window.__promptlineControls.version === 1) return;
  const k = window.__kdp;
  const popups = '[role=menu], [role=listbox], [role=dialog]';
  const popupItems = '[role^=menuitem], [role=option]';
  // Shown to signed-out visitors; readiness is not given the provider's loggedOut selector.
  const signIn = {
    chatgpt: '[data-testid="login-button"]',
    gemini: 'a[href*="accounts.google.com/ServiceLogin"]',
  };
  // Attribute hints for openers the configured selector did not find.
  const hints = {
    model: '[data-testid*="model-switcher"], [data-test-id*="mode-menu"], [data-test-id*="model-menu"]',
    thinking: '[data-testid*="thinking"], [data-testid*="reasoning"], [data-test-id*="thinking"]',
    upload: '[data-testid*="plus"], [data-testid*="upload"], [data-test-id*="upload"], [aria-label*="upload" i], [aria-label*="attach" i]',
  };
  hints.tool = hints.upload;
  const usable = (selector, options) => k.all(selector, { ...options, visible: true }).filter(e => !k.disabled(e));
  const norm = s => String(s || '').toLowerCase().replace(/\s+/g, ' ').replace(/ & /g, ' and ').trim();
  const firstLine = e => norm((e.innerText ?? e.textContent ?? '').trim().split('\n')[0]);
  const editor = input => k.one(input, { visible: true }) || k.one(input);

  const rootFor = input => {
    const el = editor(input);
    if (!el) return null;
    const known = el.closest('form, input-area-v2');
    if (known) return known;
    // Otherwise the nearest ancestor holding at least two buttons besides the editor.
    let node = el.parentElement;
    for (let depth = 0; node && depth < 8; depth++, node = node.parentElement) {
      if ([...node.querySelectorAll('button')].filter(b => !el.contains(b)).length >= 2) return node;
    }
    return null;
  };

  // Candidate openers from the first source that yields any: the configured selector (narrowed to
  // the composer when it matches several), attribute hints (in the composer, except for the model
  // button, which may sit in the page header), then, for the upload or tool menu, a popup button in
  // the composer placed before the editor.
  const openers = (what, input, configured) => {
    const root = rootFor(input);
    const inRoot = list => (root ? list.filter(e => root.contains(e)) : []);
    let found = usable(configured);
    if (found.length > 1 && inRoot(found).length) found = inRoot(found);
    if (found.length) return { list: found, method: 'configured selector' };
    const hinted = usable(hints[what] || '');
    found = what === 'model' && !inRoot(hinted).length ? hinted : inRoot(hinted);
    if (found.length) return { list: found, method: 'attributes' };
    if ((what === 'upload' || what === 'tool') && root) {
      const el = editor(input);
      found = usable('button[aria-haspopup]:not([aria-haspopup=false])', { root })
        .filter(b => !el.contains(b) && b.compareDocumentPosition(el) & Node.DOCUMENT_POSITION_FOLLOWING);
      if (found.length) return { list: found, method: 'popup button before the composer' };
    }
    return { list: [], method: 'none' };
  };

  const only = (list, attribute, value) => {
    document.querySelectorAll(`[${attribute}=${JSON.stringify(value)}]`).forEach(e => e !== list[0] && e.removeAttribute(attribute));
    list[0].setAttribute(attribute, value);
    return `[${attribute}=${JSON.stringify(value)}]`;
  };

  const opener = (providerKey, what, input, configured) => {
    const { list, method } = openers(what, input, configured);
    if (!list.length) return { found: false, selector: '', method };
    if (list.length > 1) return { found: false, selector: '', method, error: `${list.length} buttons could open the ${what} menu (${method})` };
    return { found: true, selector: only(list, 'data-promptline-opener', what), method };
  };

  const beginMenu = selector => {
    const before = new WeakSet(k.all(`${popups}, ${popupItems}`, { visible: true }));
    window.__promptlineMenu = { selector, before };
    return true;
  };

  // Items matched by label: exact, then by prefix, then by substring. Items of the menu opened
  // after beginMenu are preferred: inside the opener's aria-controls popup, else not visible before.
  const matches = (itemSel, name, what) => {
    const want = norm(name);
    if (!want) return { list: [], method: 'none' };
    let items = usable(itemSel);
    const menu = window.__promptlineMenu;
    if (menu) {
      const button = k.one(menu.selector);
      const owned = button && button.getAttribute('aria-controls');
      const popup = owned && document.getElementById(owned);
      const fresh = items.filter(e => !menu.before.has(e) && !menu.before.has(e.closest(popups)));
      const scoped = popup ? items.filter(e => popup.contains(e)) : [];
      items = scoped.length ? scoped : fresh.length ? fresh : items;
    }
    const tiers = [
      ['exact label', e => norm(k.label(e)) === want || firstLine(e) === want],
      ['label prefix', e => norm(k.label(e)).startsWith(want) || firstLine(e).startsWith(want)],
      ['label contains', e => norm(k.label(e)).includes(want)],
    ];
    for (const [method, test] of tiers) {
      const list = items.filter(test);
      if (list.length) return { list, method: `${what} ${method}` };
    }
    return { list: [], method: 'none' };
  };
  const selected = e => ['aria-checked', 'aria-selected'].some(a => e.getAttribute(a) === 'true') ||
    (e.getAttribute('aria-current') || 'false') !== 'false' || e.getAttribute('data-state') === 'checked';

  const itemMatches = (itemSel, name, what) => {
    const { list, method } = matches(itemSel, name, what);
    if (!list.length) return {};
    return { selector: only(list, 'data-promptline-item', 'true'), method, selected: selected(list[0]) };
  };

  const item = (providerKey, what, name, itemSel) => {
    const { list, method } = matches(itemSel, name, what);
    if (!list.length) return { found: false, selector: '', method, selected: false };
    if (list.length > 1) return { found: false, selector: '', method, selected: false, error: `${list.length} ${what} items match ${name}` };
    return { found: true, selector: only(list, 'data-promptline-item', 'true'), method, selected: selected(list[0]) };
  };

  const readiness = (provider, input, plus) => {
    const composer = k.one(input, { visible: true });
    const signedInComposer = !!composer && !k.one(signIn[provider] || '', { visible: true });
    return {
      language: document.documentElement.lang || navigator.language || '',
      signedInComposer,
      openerCount: composer ? openers('upload', input, plus).list.length : 0,
    };
  };

  window.__promptlineControls = { version: 1, rootFor, opener, item, itemMatches, beginMenu, readiness };
})();
