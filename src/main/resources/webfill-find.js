/*
 * webfill-find.js: the page-side finder shared by WebFiller's probe and fill calls.
 *
 * WebFiller pastes this text, as is, into the body of its own function (PROBE_JS and FILL_JS),
 * after its origin check and before its own code; so it declares ONE function, which(), and
 * nothing else, and it runs nothing by itself. The calls then use:
 *
 *   which().s       "user" | "pass" | "code" | "none": the sign-in step the page shows now.
 *   which().u       the username box: the one to fill on "user" (never null then); on "pass" the
 *                   username box beside the password, or null (filled only when empty).
 *   which().p       the password box on "pass" (never null then).
 *   which().c       the one-time code boxes on "code" (at least one then).
 *   which().split   true when the code is a row of one-character boxes, one per digit.
 *
 * Only boxes a person could type in now count: shown, enabled and not read-only. A page with no
 * sign-in box it recognises answers "none". It reads the page only and changes nothing.
 */
function which() {
    var none = { s: 'none', u: null, p: null, c: [], split: false };

    // Every <input> of the page in document order, open shadow roots included.
    function inputs(root, out) {
        var all = root.querySelectorAll('*');
        for (var i = 0; i < all.length; i++) {
            var e = all[i];
            if (e.tagName === 'INPUT') out.push(e);
            if (e.shadowRoot) inputs(e.shadowRoot, out);
        }
        return out;
    }

    // Shown on screen: has a box, is not hidden by style, and is not parked off the left edge
    // (where pages park the fields only robots fill).
    function shown(e) {
        if (e.type === 'hidden') return false;
        var r = e.getBoundingClientRect();
        if (r.width < 2 || r.height < 2 || r.right <= 0) return false;
        var st = window.getComputedStyle(e);
        return st.visibility !== 'hidden' && st.display !== 'none';
    }

    function typable(e) { return shown(e) && !e.disabled && !e.readOnly; }

    // Everything that names a box: its attributes, its placeholder and its label's words.
    function words(e) {
        var t = [e.name, e.id, e.getAttribute('autocomplete'), e.getAttribute('placeholder'),
            e.getAttribute('aria-label'), e.getAttribute('title'), e.getAttribute('data-testid')];
        try {
            if (e.labels) for (var i = 0; i < e.labels.length; i++) t.push(e.labels[i].textContent);
        } catch (x) {}
        var by = e.getAttribute('aria-labelledby');
        if (by) by.split(/\s+/).forEach(function (id) {
            var l = id && document.getElementById(id);
            if (l) t.push(l.textContent);
        });
        return t.filter(function (x) { return !!x; }).join(' ').replace(/\s+/g, ' ').toLowerCase();
    }

    function kind(e) { return (e.getAttribute('type') || 'text').toLowerCase(); }
    function textish(e) { var k = kind(e); return k === 'text' || k === 'email' || k === 'tel'; }

    function searchBox(e) {
        if (kind(e) === 'search') return true;
        if (e.closest && e.closest('[role=search]')) return true;
        return /(^|[^a-z])(q|s|query|search|keywords?|recherche|suche)([^a-z]|$)/.test(
            ((e.name || '') + ' ' + (e.id || '')).toLowerCase());
    }

    var USER = /user|login|log-in|e-?mail|account|identifi|ident|nic\b|handle|customer|member|sign.?in|benutzer|utilisateur|identifiant|usuario|courriel/;
    var NOT_USER = /search|newsletter|subscri|coupon|promo|captcha|zip|postal|first.?name|last.?name|street|city|company/;
    var CODE = /one-time-code|otp|totp|2fa|two.?factor|mfa|one.?time|verification|verify|security.?code|authenticat|auth.?code|sms.?code|passcode|token|\bcode\b|\bpin\b|\bcodigo|\bcode de|\bcódigo/;
    var NOT_CODE = /zip|postal|post.?code|promo|coupon|voucher|discount|gift|country|area.?code|captcha|referr?al|invit|backup|recovery/;

    var all = inputs(document, []);

    // 1. A password box to sign in with: shown, typable, not one that sets a new password.
    //    More than one such box is a sign-up or change-password page, not a sign-in.
    var pw = all.filter(function (e) {
        return kind(e) === 'password' && typable(e) &&
            !/new-password/.test((e.getAttribute('autocomplete') || '').toLowerCase()) &&
            !CODE.test((e.getAttribute('autocomplete') || '').toLowerCase());
    });
    if (pw.length === 1) {
        var p = pw[0], at = all.indexOf(p), u = null;
        // The username is the nearest shown text box before the password, in the same form when
        // the password has one.
        for (var i = at - 1; i >= 0; i--) {
            var e = all[i];
            if (!textish(e) || !shown(e) || e.disabled || searchBox(e)) continue;
            if (p.form && e.form !== p.form) continue;
            if (NOT_USER.test(words(e)) && !USER.test(words(e))) continue;
            u = e;
            break;
        }
        return { s: 'pass', u: u, p: p, c: [], split: false };
    }
    if (pw.length > 1) return none;

    // 2. A one-time code: one row of one-character boxes, or one box named for a code.
    var single = all.filter(function (e) {
        var k = kind(e);
        return (k === 'text' || k === 'tel' || k === 'number' || k === 'password') &&
            typable(e) && e.maxLength === 1;
    });
    if (single.length >= 4 && single.length <= 8) {
        // The boxes of one row share their form and a close common parent (within 4 levels).
        var near = [], n = single[0];
        for (var j = 0; j < 4 && n; j++) { n = n.parentElement; if (n) near.push(n); }
        var row = single.every(function (e) {
            var a = e;
            for (var k = 0; k < 4 && a; k++) { a = a.parentElement; if (a && near.indexOf(a) >= 0) break; }
            return !!a && near.indexOf(a) >= 0 && e.form === single[0].form;
        });
        if (row && !single.some(function (e) { return NOT_CODE.test(words(e)); }))
            return { s: 'code', u: null, p: null, c: single, split: true };
    }
    var code = all.filter(function (e) {
        var k = kind(e), w = words(e), otp = (e.getAttribute('autocomplete') || '').toLowerCase() === 'one-time-code';
        if (!(k === 'text' || k === 'tel' || k === 'number' || (otp && k === 'password')) || !typable(e) || searchBox(e)) return false;
        if (otp) return true;
        return CODE.test(w) && !NOT_CODE.test(w);
    });
    if (code.length === 1) return { s: 'code', u: null, p: null, c: code, split: false };

    // 3. A username asked on its own (a sign-in that asks for the name first). Only a box that
    //    says it is for a username or an email: an email box alone counts only when the page
    //    around it talks of signing in, so a newsletter box is not taken for a sign-in.
    var user = all.filter(function (e) {
        if (!textish(e) || !typable(e) || searchBox(e)) return false;
        var w = words(e), ac = (e.getAttribute('autocomplete') || '').toLowerCase();
        if (/username/.test(ac)) return true;
        if (NOT_USER.test(w)) return false;
        if (!USER.test(w) && kind(e) !== 'email') return false;
        if (/user|login|log-in|account|identifi|nic\b|sign.?in|benutzer|utilisateur|identifiant|usuario/.test(w)) return true;
        var scope = e.form || e.closest('section,main,[role=dialog],article') || document.body;
        return /sign.?in|log.?in|connexion|se connecter|anmelden|iniciar sesi|acceder|continue|next|weiter|suivant/i.test(
            (scope.innerText || scope.textContent || '').slice(0, 4000));
    });
    if (user.length === 1) return { s: 'user', u: user[0], p: null, c: [], split: false };

    return none;
}
