const { test } = require('node:test');
const assert = require('node:assert/strict');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');
const kit = ['page-kit.js', 'attribute-kit.js'].map(f => fs.readFileSync(path.join(assets, f), 'utf8')).join('\n');

const PAGE = `<html lang="en"><body>
<nav><div role="option">Thinking</div><a id="login" data-testid="login-button" hidden>Log in</a></nav>
<header><button id="model" data-testid="model-switcher-dropdown-button" aria-haspopup="menu">GPT</button></header>
<main>
 <article data-turn="user"><div data-message-author-role="user">Hello</div></article>
 <article data-turn="assistant"><div data-message-author-role="assistant"><div class="markdown"><p>Hi there</p></div></div>
  <img src="https://img.test/big.png" data-w="512" data-h="300"><img src="https://img.test/icon.png" data-w="16" data-h="16">
  <img src="data:image/png;base64,AA" data-w="512" data-h="512"><img src="blob:https://img.test/1" data-w="512" data-h="512"></article>
</main>
<form>
 <button id="plus" type="button" aria-haspopup="menu" aria-label="Add files and more">+</button>
 <div id="composer" class="ProseMirror" contenteditable="true"><p>draft text</p></div>
 <textarea id="prompt-textarea" hidden></textarea>
 <button id="send" type="button" data-testid="send-button" aria-label="Send prompt">Send</button>
 <button id="off" title="Dictate" disabled></button><span id="lbl">Voice mode</span><button id="voice" aria-labelledby="lbl"></button>
</form></body></html>`;
const INPUT = '.ProseMirror[contenteditable=true], #prompt-textarea';
const PLUS = 'button[data-testid=composer-plus-btn],button[aria-label="Add files and more"]';

function page() {
  const dom = new JSDOM(PAGE, { runScripts: 'outside-only' });
  const w = dom.window;
  // jsdom has no layout: elements get the size in data-w/data-h (default 100x20) unless hidden.
  w.HTMLElement.prototype.getBoundingClientRect = function () {
    const hidden = this.closest('[hidden]');
    const width = hidden ? 0 : +(this.dataset.w || 100), height = hidden ? 0 : +(this.dataset.h || 20);
    return { x: 10, y: 10, left: 10, top: 10, width, height, right: 10 + width, bottom: 10 + height };
  };
  // The same wrapping EvalWithTimeout uses, run as a classic script like evaluateJavascript does.
  const script = code => new vm.Script(code).runInContext(dom.getInternalVMContext());
  const run = body => {
    const out = JSON.parse(script(kit + '; JSON.stringify((() => { try { const k = window.__kdp; return {value: (() => {' +
      body + '})()}; } catch(e) { return {error: String(e.message || e)}; } })())'));
    if (out.error) throw new Error(out.error);
    return out.value;
  };
  return { w, d: w.document, run, script };
}

test('kits run again at top level and inside a function without reinstalling', () => {
  const { w, run, script } = page();
  run('return 1;');
  const first = w.__kdp, controls = w.__promptlineControls;
  assert.equal(run('return k.one("#send").id;'), 'send');
  assert.equal(script(`(()=>{${kit}\n{const k=window.__kdp;\nreturn k.all('button').length;\n}})()`), 5);
  assert.equal(w.__kdp, first);
  assert.equal(w.__promptlineControls, controls);
  assert.equal(run('return window.__promptlineControls.rootFor(' + JSON.stringify(INPUT) + ').tagName;'), 'FORM');
});

test('one, all and last honour visibility, root and bad selectors', () => {
  const { run } = page();
  assert.equal(run(`return k.one(${JSON.stringify(INPUT)},{visible:true}).id;`), 'composer');
  assert.equal(run(`return k.all(${JSON.stringify(INPUT)}).length;`), 2);
  assert.equal(run('return k.last("button",{visible:true}).id;'), 'voice');
  assert.equal(run('return k.all("p",{root:document.querySelector("main")}).length;'), 1);
  assert.deepEqual(run('return [k.one(""), k.one("[[bad", {visible:true}), k.all("").length, k.all("a",{root:null}).length, k.last("")];'),
    [null, null, 0, 0, null]);
  assert.deepEqual(run('return [k.visible(k.one("#login")), k.disabled(k.one("#off")), k.disabled(k.one("#send"))];'), [false, true, false]);
});

test('label reads aria-label, aria-labelledby, title, then text', () => {
  const { run } = page();
  assert.deepEqual(run('return ["#send","#voice","#off","#model"].map(s=>k.label(k.one(s)));'),
    ['Send prompt', 'Voice mode', 'Dictate', 'GPT']);
});

test('textOf, clear and caretToEnd work on the composer', () => {
  const { d, run } = page();
  assert.equal(run('return k.textOf(k.one("#composer"));'), 'draft text');
  assert.equal(run('const el=k.one("#composer");k.caretToEnd(el);const s=getSelection();return el.contains(s.anchorNode)&&s.isCollapsed;'), true);
  assert.equal(run('return k.clear(k.one("#composer"));'), true);
  assert.equal(d.querySelector('#composer').textContent, '');
  d.querySelector('#prompt-textarea').value = 'abc';
  assert.deepEqual(run('const t=k.one("#prompt-textarea");return [k.textOf(t),k.clear(t),t.value,k.clear(null)];'), ['abc', true, '', false]);
});

test('domClick sends pointer and mouse events then a click; mark keeps one target', () => {
  const { d, run } = page();
  const seen = [];
  for (const type of ['pointerdown', 'mousedown', 'pointerup', 'mouseup', 'click']) d.querySelector('#send').addEventListener(type, () => seen.push(type));
  run('k.domClick(k.one("#send"));k.mark(k.one("#plus"));k.center(k.one("#plus"));return k.mark(k.one("#send"));');
  assert.deepEqual(seen, ['pointerdown', 'mousedown', 'pointerup', 'mouseup', 'click']);
  assert.deepEqual([...d.querySelectorAll('[data-kdp-target]')].map(e => e.id), ['send']);
});

test('response reports the last reply, its images and a changing fingerprint', () => {
  const { d, run } = page();
  const read = () => run('return k.response("[data-message-author-role=assistant], [data-turn=assistant]", ".markdown", 200, "img");');
  const r = read();
  assert.deepEqual(Object.keys(r).sort(), ['content', 'count', 'fingerprint', 'html', 'id', 'images', 'text']);
  assert.equal(r.count, 1);
  assert.ok(r.id > 0);
  assert.equal(r.text, 'Hi there');
  assert.match(r.html, /<p>Hi there<\/p>/);
  assert.deepEqual(r.images, ['https://img.test/big.png', 'data:image/png;base64,AA', 'blob:https://img.test/1']);
  assert.equal(read().fingerprint, r.fingerprint);
  d.querySelector('.markdown').append(' and more');
  assert.notEqual(read().fingerprint, r.fingerprint);
  assert.deepEqual(run('return k.response("model-response","",200,"img");'),
    { count: 0, id: 0, text: '', html: '', content: '', fingerprint: '', images: [] });
});

test('b64ToFile and suppressKeyboard', () => {
  const { d, run } = page();
  assert.deepEqual(run('const f=k.b64ToFile({name:"a.txt",mime:"text/plain",data:btoa("hey")});return [f.name,f.type,f.size];'), ['a.txt', 'text/plain', 3]);
  const composer = d.querySelector('#composer');
  composer.setAttribute('inputmode', 'text');
  run('return k.suppressKeyboard(true);');
  assert.equal(composer.getAttribute('inputmode'), 'none');
  const later = d.createElement('textarea');
  d.body.append(later);
  later.dispatchEvent(new d.defaultView.Event('focusin', { bubbles: true }));
  assert.equal(later.getAttribute('inputmode'), 'none');
  run('return k.suppressKeyboard(false);');
  assert.equal(composer.getAttribute('inputmode'), 'text');
  assert.equal(later.hasAttribute('inputmode'), false);
});

test('opener finds one button by selector or attributes and reports ambiguity', () => {
  const { d, run } = page();
  const opener = (what, configured) => run(`return window.__promptlineControls.opener("chatgpt",${JSON.stringify(what)},${JSON.stringify(INPUT)},${JSON.stringify(configured)});`);
  const plus = opener('upload', PLUS);
  assert.equal(plus.found, true);
  assert.equal(plus.method, 'configured selector');
  assert.deepEqual([...d.querySelectorAll(plus.selector)].map(e => e.id), ['plus']);
  assert.equal(opener('tool', '').found, true);
  assert.equal(d.querySelector(opener('model', '').selector).id, 'model');
  assert.deepEqual(opener('thinking', ''), { found: false, selector: '', method: 'none' });
  d.querySelector('form').insertAdjacentHTML('afterbegin', '<button aria-haspopup="menu" aria-label="Add files and more">+</button>');
  const twice = opener('upload', PLUS);
  assert.equal(twice.found, false);
  assert.match(twice.error, /2 buttons/);
});

test('itemMatches and item pick from the newly opened menu', () => {
  const { d, run } = page();
  const c = 'window.__promptlineControls';
  run(`return ${c}.beginMenu("#model");`);
  d.body.insertAdjacentHTML('beforeend', `<div role="menu"><div role="menuitemradio" aria-checked="true">Auto</div>
    <div role="menuitemradio" aria-checked="false">Thinking</div><div role="menuitemradio">Thinking mini</div></div>`);
  const items = '[role=menuitemradio], [role=option]';
  const match = name => run(`return ${c}.itemMatches(${JSON.stringify(items)},${JSON.stringify(name)},"model");`);
  const thinking = match('thinking');
  assert.equal(thinking.selected, false);
  assert.deepEqual([...d.querySelectorAll(thinking.selector)].map(e => e.getAttribute('role')), ['menuitemradio']);
  assert.equal(match('auto').selected, true);
  assert.match(match('mini').method, /contains/);
  assert.deepEqual(match('Pro'), {});
  const item = name => run(`return ${c}.item("chatgpt","model",${JSON.stringify(name)},${JSON.stringify(items)});`);
  assert.equal(item('Auto').found, true);
  assert.match(item('Think').error, /2 model items/);
  assert.equal(item('Pro').found, false);
});

test('readiness reports language, signed-in composer and opener count', () => {
  const { d, run } = page();
  const ready = () => run(`return window.__promptlineControls.readiness("chatgpt",${JSON.stringify(INPUT)},${JSON.stringify(PLUS)});`);
  assert.deepEqual(ready(), { language: 'en', signedInComposer: true, openerCount: 1 });
  d.querySelector('#login').hidden = false;
  assert.equal(ready().signedInComposer, false);
  d.querySelector('#composer').remove();
  assert.deepEqual(ready(), { language: 'en', signedInComposer: false, openerCount: 0 });
});

test('every selector in settings.json is valid CSS', () => {
  const { d } = page();
  const { providers } = JSON.parse(fs.readFileSync(path.join(assets, 'settings.json'), 'utf8'));
  for (const [key, p] of Object.entries(providers)) {
    const selectors = { ...p.selectors, model: p.model?.buttonSelector, modelItems: p.model?.itemSelector, thinkingItems: p.thinking?.itemSelector };
    for (const [name, selector] of Object.entries(selectors)) {
      if (selector) assert.doesNotThrow(() => d.querySelectorAll(selector), `${key} ${name}`);
    }
  }
});
