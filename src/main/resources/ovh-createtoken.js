/*
 * ovh-createtoken.js: the helper KcefOvhPage puts into OVH's API token page ("createToken")
 * while the app connects an OVH account. It defines window.__lpOvh and does nothing else by
 * itself: the app's timer drives it, and OvhSignInFlow decides every step.
 *
 * How it is used (platform/KcefOvhPage.kt, ovh/OvhSignInFlow.kt):
 *   - The app asks `JSON.stringify(typeof __lpOvh==='undefined'?'needs':__lpOvh.probe())`;
 *     on "needs" it runs this file (as a function body, so __lpOvh is set on window).
 *   - __lpOvh.probe() returns the report OvhReport reads:
 *       { page: "login"|"form"|"result"|"other",
 *         nameField, name, descField, desc,
 *         validity: { found, kind, value, open, unlimited },
 *                   (kind "select", "list" or "radio"; value the choice shown, "Unlimited" in any
 *                   language; open: the custom list is showing its choices; unlimited: an
 *                   Unlimited choice can be picked now)
 *         rights: ["GET /me", ...], create }
 *   - __lpOvh.fill(name, desc), __lpOvh.openValidity(), __lpOvh.pickUnlimited(),
 *     __lpOvh.create(): the actions; their results are not read.
 *   - __lpOvh.readKeys() returns { ak, secret, ck } (empty strings for what is not found), which
 *     the app stringifies and checks itself (16, 32 and 32 letters and digits).
 *
 * What it expects of the page (it cannot be seen from here, so everything is found by meaning):
 *   - the form: a box for the application name and one for its description (found by name, id,
 *     placeholder, aria label or label text), a Validity list (a <select>, a custom list box or
 *     radio buttons) with an "Unlimited" choice, the access rules as rows of a method
 *     (GET/POST/PUT/DELETE) and a path, and a "Create" button; its text says "Create API keys";
 *   - the result: the text "API keys created", and the three codes each after its label
 *     "Application key", "Application secret", "Consumer key" (as text or in a read-only box);
 *   - the sign-in: a page with a password box.
 * Open shadow roots are searched too. It only reads the page, except in the four actions.
 */
(function () {
    // Every element under root in document order, open shadow roots included.
    function deep(root, out) {
        var all = root.querySelectorAll('*');
        for (var i = 0; i < all.length; i++) {
            out.push(all[i]);
            if (all[i].shadowRoot) deep(all[i].shadowRoot, out);
        }
        return out;
    }

    function shown(e) {
        var r = e.getBoundingClientRect();
        if (r.width < 1 || r.height < 1) return false;
        var st = window.getComputedStyle(e);
        return st.visibility !== 'hidden' && st.display !== 'none';
    }

    function clean(s) { return String(s || '').replace(/\s+/g, ' ').trim(); }

    // The words that name a box: its own attributes and labels, its custom-element host's, and a
    // short label-like text just before it.
    function words(e) {
        var t = [];
        function own(x) {
            ['name', 'id', 'placeholder', 'aria-label', 'title', 'label', 'data-testid', 'formcontrolname']
                .forEach(function (a) { var v = x.getAttribute && x.getAttribute(a); if (v) t.push(v); });
            try {
                if (x.labels) for (var i = 0; i < x.labels.length; i++) t.push(x.labels[i].textContent);
            } catch (z) {}
            var by = x.getAttribute && x.getAttribute('aria-labelledby');
            var doc = x.getRootNode ? x.getRootNode() : document;
            if (by) by.split(/\s+/).forEach(function (id) {
                var l = id && doc.getElementById && doc.getElementById(id);
                if (l) t.push(l.textContent);
            });
            if (x.id && doc.querySelector) {
                try { var f = doc.querySelector('label[for="' + x.id.replace(/"/g, '\\"') + '"]'); if (f) t.push(f.textContent); } catch (z) {}
            }
            var n = x;
            for (var k = 0; k < 3 && n; k++) {
                var p = n.previousElementSibling;
                if (p) { var s = clean(p.textContent); if (s && s.length <= 60) { t.push(s); break; } }
                n = n.parentElement;
            }
        }
        own(e);
        var root = e.getRootNode ? e.getRootNode() : null;
        if (root && root.host) own(root.host);
        return clean(t.join(' ')).toLowerCase();
    }

    function boxKind(e) { return (e.getAttribute('type') || 'text').toLowerCase(); }

    // Shown text boxes and text areas a person could type in.
    function boxes(all) {
        return all.filter(function (e) {
            if (e.tagName === 'TEXTAREA') return shown(e) && !e.disabled;
            if (e.tagName !== 'INPUT') return false;
            var k = boxKind(e);
            return k === 'text' && shown(e) && !e.disabled;
        });
    }

    var NAME = /(application|app|script)[\s_-]*(name|nom|nombre|nome)|applicationname|appname|\bname\b|\bnom\b|\bnombre\b|\bnome\b/;
    var NOT_NAME = /desc|account|user|login|e-?mail|nic\b|identifi|first|last|path|search|password/;
    var DESC = /desc|beschreibung|descripci/;
    var VALID = /validity|validit|expir|duration|durée|dauer|gültig|lifetime/;
    var UNLIM = /unlimited|illimit|unbegrenzt|ilimitad|no expir|never expire/;
    var METHOD = /^(GET|POST|PUT|DELETE)$/;

    function nameBox(all) {
        return boxes(all).filter(function (e) { var w = words(e); return NAME.test(w) && !NOT_NAME.test(w); })[0] || null;
    }
    function descBox(all) {
        return boxes(all).filter(function (e) { return DESC.test(words(e)); })[0] || null;
    }

    // Sets a box's value the way typing would, so the page's own code sees it.
    function put(e, v) {
        var proto = e.tagName === 'TEXTAREA' ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
        try { e.focus(); } catch (x) {}
        Object.getOwnPropertyDescriptor(proto, 'value').set.call(e, v);
        e.dispatchEvent(new InputEvent('input', { bubbles: true, composed: true, inputType: 'insertText', data: v }));
        e.dispatchEvent(new Event('change', { bubbles: true, composed: true }));
        try { e.blur(); } catch (x) {}
    }

    // A click as a pointer makes it, for lists that open on mousedown.
    function press(e) {
        ['pointerdown', 'mousedown', 'pointerup', 'mouseup'].forEach(function (t) {
            try { e.dispatchEvent(new MouseEvent(t, { bubbles: true, cancelable: true, composed: true, view: window })); } catch (x) {}
        });
        e.click();
    }

    // Unlimited is reported in the app's word, whatever the page's language.
    function said(s) { s = clean(s); return UNLIM.test(s.toLowerCase()) ? 'Unlimited' : s; }

    // ---- the Validity list ----

    // The choice a custom list box shows: a box's value, or its text without the options it
    // holds (a custom element's own shadow text first, since its options sit in its light DOM).
    function shownChoice(box) {
        if (box.tagName === 'INPUT') return clean(box.value);
        function walk(n) {
            var s = '';
            for (var c = n.firstChild; c; c = c.nextSibling) {
                if (c.nodeType === 3) s += ' ' + c.nodeValue;
                if (c.nodeType !== 1) continue;
                var tag = c.tagName.toLowerCase(), role = (c.getAttribute('role') || '').toLowerCase();
                if (tag === 'script' || tag === 'style' || tag === 'slot' || role === 'option' || role === 'listbox' ||
                    /-option$/.test(tag)) continue;
                s += ' ' + walk(c);
            }
            return s;
        }
        return clean(box.shadowRoot ? walk(box.shadowRoot) : '') || clean(walk(box)) ||
            (typeof box.value === 'string' ? clean(box.value) : '');
    }

    function validity(all) {
        // 1. A plain <select>, named for validity or offering an unlimited choice.
        var sel = all.filter(function (e) { return e.tagName === 'SELECT' && !e.disabled && shown(e); });
        var s = sel.filter(function (e) { return VALID.test(words(e)); })[0] ||
            sel.filter(function (e) { return [].some.call(e.options, function (o) { return UNLIM.test(o.text.toLowerCase()); }); })[0];
        if (s) {
            var o = s.options[s.selectedIndex];
            var un = [].filter.call(s.options, function (o) { return UNLIM.test(o.text.toLowerCase()) && !o.disabled; })[0] || null;
            return { el: s, option: un, r: { found: true, kind: 'select', value: o ? said(o.text) : '', open: false, unlimited: !!un } };
        }
        // 2. A custom list box: a combobox, a button that opens a list, or a *-select element.
        var box = all.filter(function (e) {
            var tag = e.tagName.toLowerCase(), role = (e.getAttribute('role') || '').toLowerCase();
            var pop = (e.getAttribute('aria-haspopup') || '').toLowerCase();
            return (role === 'combobox' || pop === 'listbox' || pop === 'true' || /-select$/.test(tag)) && shown(e);
        }).filter(function (e) { return VALID.test(words(e)); })[0];
        if (box) {
            var opts = all.filter(function (e) {
                var role = (e.getAttribute('role') || '').toLowerCase(), tag = e.tagName.toLowerCase();
                return (role === 'option' || /-option$/.test(tag) || (tag === 'li' && e.closest && e.closest('[role=listbox]'))) && shown(e);
            });
            var pick = opts.filter(function (e) { return UNLIM.test(clean(e.textContent).toLowerCase()); })[0] || null;
            var open = (box.getAttribute('aria-expanded') || '').toLowerCase() === 'true' || box.hasAttribute('opened') ||
                opts.length > 0;
            return { el: box, option: pick, r: { found: true, kind: 'list', value: said(shownChoice(box)), open: open, unlimited: !!pick } };
        }
        // 3. Radio buttons, one of them for unlimited.
        var radios = all.filter(function (e) { return e.tagName === 'INPUT' && boxKind(e) === 'radio' && !e.disabled; });
        var ur = radios.filter(function (e) { return UNLIM.test(words(e)) || UNLIM.test(clean(e.value).toLowerCase()); })[0];
        if (ur) {
            var on = radios.filter(function (e) { return e.checked && e.name === ur.name; })[0];
            return {
                el: ur, option: ur,
                r: { found: true, kind: 'radio', value: on ? (on === ur ? 'Unlimited' : said(words(on))) : '', open: true, unlimited: true },
            };
        }
        return { el: null, option: null, r: { found: false, kind: '', value: '', open: false, unlimited: false } };
    }

    // ---- the access rules ----

    // "METHOD /path" for each rule the form shows. A path box whose method cannot be told makes
    // the whole list unknown, and an unknown list is reported empty (which the app reads as "no
    // list shown") rather than short.
    function rights(all) {
        var out = [];
        function add(m, p) { var r = m.toUpperCase() + ' ' + p.trim(); if (out.indexOf(r) < 0) out.push(r); }
        // Rules written out as text, "GET /me".
        all.forEach(function (e) {
            if (e.tagName === 'SCRIPT' || e.tagName === 'STYLE') return;
            for (var c = e.firstChild; c; c = c.nextSibling) {
                if (c.nodeType !== 3) continue;
                var m = /^\s*(GET|POST|PUT|DELETE)\s+(\/\S*)\s*$/.exec(c.nodeValue);
                if (m) add(m[1], m[2]);
            }
        });
        // Rules as rows: a path box with a method beside it (a list, or the method as text).
        var paths = all.filter(function (e) { return e.tagName === 'INPUT' && boxKind(e) === 'text' && shown(e) && /^\//.test(e.value || ''); });
        for (var i = 0; i < paths.length; i++) {
            var row = paths[i], m = null;
            for (var k = 0; k < 4 && !m && row.parentElement; k++) {
                row = row.parentElement;
                var inRow = paths.filter(function (p) { return row.contains(p); });
                if (inRow.length > 1) break;
                var ss = row.querySelectorAll('select');
                for (var j = 0; j < ss.length && !m; j++) {
                    var o = ss[j].options[ss[j].selectedIndex];
                    var v = clean(ss[j].value || (o && o.text)).toUpperCase();
                    if (METHOD.test(v)) m = v;
                }
                if (!m) {
                    var t = /\b(GET|POST|PUT|DELETE)\b/.exec(clean(row.innerText || row.textContent));
                    if (t) m = t[1];
                }
            }
            if (!m) return [];
            add(m, paths[i].value);
        }
        return out;
    }

    // ---- the Create button ----

    function createButton(all) {
        return all.filter(function (e) {
            var tag = e.tagName, role = (e.getAttribute('role') || '').toLowerCase();
            var isBtn = tag === 'BUTTON' || (tag === 'INPUT' && /^(submit|button)$/.test(boxKind(e))) ||
                role === 'button' || /-button$/.test(tag.toLowerCase());
            if (!isBtn || e.disabled || e.getAttribute('aria-disabled') === 'true' || e.hasAttribute('disabled') || !shown(e)) return false;
            var t = clean(e.innerText || e.value || e.textContent || e.getAttribute('aria-label')).toLowerCase();
            return /^(create|generate|créer|générer|erstellen|crear|generar|crea|genera)\b/.test(t) &&
                !/account|compte|konto|cuenta/.test(t);
        })[0] || null;
    }

    // ---- the page's kind ----

    function text(all) {
        var t = document.body ? (document.body.innerText || '') : '';
        all.forEach(function (e) { if (e.shadowRoot) t += ' ' + (e.shadowRoot.textContent || ''); });
        return clean(t).toLowerCase();
    }

    function probe() {
        var all = deep(document, []);
        var t = text(all), n = nameBox(all), d = descBox(all);
        var labels = /application key/.test(t) && /application secret/.test(t) && /consumer key/.test(t);
        var page = 'other';
        if (/api keys created/.test(t) || (labels && !n && !d)) page = 'result';
        else if (n || d || /create api keys/.test(t)) page = 'form';
        else if (all.some(function (e) { return e.tagName === 'INPUT' && boxKind(e) === 'password' && shown(e); })) page = 'login';
        if (page !== 'form') return { page: page };
        return {
            page: page,
            nameField: !!n, name: n ? n.value : '',
            descField: !!d, desc: d ? d.value : '',
            validity: validity(all).r,
            rights: rights(all),
            create: !!createButton(all),
        };
    }

    function fill(name, desc) {
        var all = deep(document, []), n = nameBox(all), d = descBox(all);
        if (n && n.value !== name) put(n, name);
        if (d && d.value !== desc) put(d, desc);
        return !!(n && d);
    }

    function openValidity() {
        var v = validity(deep(document, []));
        if (!v.el) return false;
        if (v.r.kind === 'select') { try { v.el.focus(); } catch (x) {} return true; }
        press(v.el);
        return true;
    }

    function pickUnlimited() {
        var v = validity(deep(document, []));
        if (!v.option) return false;
        if (v.r.kind === 'select') {
            var s = v.el;
            s.value = v.option.value;
            v.option.selected = true;
            s.dispatchEvent(new Event('input', { bubbles: true, composed: true }));
            s.dispatchEvent(new Event('change', { bubbles: true, composed: true }));
        } else press(v.option);
        return true;
    }

    function create() {
        var b = createButton(deep(document, []));
        if (!b) return false;
        b.click();
        return true;
    }

    // The three codes, each the first token of the right shape within the four after its label
    // (the text, and the values of boxes, in page order), stopping at the next label.
    function readKeys() {
        var all = deep(document, []), toks = [];
        all.forEach(function (e) {
            if (e.tagName === 'SCRIPT' || e.tagName === 'STYLE') return;
            if (e.tagName === 'INPUT' || e.tagName === 'TEXTAREA') { if (clean(e.value)) toks.push({ t: clean(e.value), v: true }); return; }
            if (e.tagName.indexOf('-') > 0 && e.getAttribute('value')) toks.push({ t: clean(e.getAttribute('value')), v: true });
            for (var c = e.firstChild; c; c = c.nextSibling) if (c.nodeType === 3 && clean(c.nodeValue)) toks.push({ t: clean(c.nodeValue), v: false });
        });
        var LABELS = ['application key', 'application secret', 'consumer key'];
        function label(t) { return t.replace(/[:\s]+$/, '').toLowerCase(); }
        function after(lab, len) {
            var shape = new RegExp('^[A-Za-z0-9]{' + len + '}$');
            var inline = new RegExp('^' + lab.replace(' ', '\\s*') + '\\W{0,12}([A-Za-z0-9]{' + len + '})$', 'i');
            for (var i = 0; i < toks.length; i++) {
                if (toks[i].v) continue;
                var m = inline.exec(toks[i].t);
                if (m) return m[1];
                if (label(toks[i].t) !== lab) continue;
                for (var j = i + 1; j < toks.length && j <= i + 4; j++) {
                    if (!toks[j].v && LABELS.indexOf(label(toks[j].t)) >= 0) break;
                    var c = toks[j].t.replace(/\s+/g, '');
                    if (shape.test(c)) return c;
                }
            }
            return '';
        }
        return { ak: after('application key', 16), secret: after('application secret', 32), ck: after('consumer key', 32) };
    }

    window.__lpOvh = {
        probe: probe,
        fill: fill,
        openValidity: openValidity,
        pickUnlimited: pickUnlimited,
        create: create,
        readKeys: readKeys,
    };
    return 'ok';
})();
