/*
 * alphavps.js: the helper AlphaVpsSession puts into the AlphaVPS client area window (a WHMCS
 * client area at https://alphavps.com/clients/). It defines window.__lpAv and does nothing else
 * by itself.
 *
 * How it is used (alphavps/AlphaVpsSession.kt, app/AlphaVpsHub.kt):
 *   - The app runs this file once per page load when `String(typeof __lpAv)` says it is missing
 *     (it runs as a function body, so __lpAv is set on window).
 *   - Every call below answers at once with ONE JSON text (the app's eval waits for a single
 *     synchronous answer, so the page fetches are synchronous XMLHttpRequests):
 *       __lpAv.probe()             {"page":"client"|"login"|"challenge"|"other","url":location.href}
 *       __lpAv.get(path)           {"code":HTTP status,"url":final URL,"text":body}
 *       __lpAv.post(path, body)    the same, for a form-encoded POST of body
 *       __lpAv.fillOrder(spec)     the order state below, after filling the form from spec, a JSON
 *                                  text {"label","os","place","cycle"}
 *       __lpAv.orderState()        the order state, read only:
 *           {"onForm","label","os","place","cycle","osFound","placeFound","cartItems"}
 *     A fetch that fails answers code 0 (the app reads that as "not on AlphaVPS").
 *   - Paths are relative to https://<this host>/clients/ ("store/ryzen-vps",
 *     "clientarea.php?action=productdetails&id=1&json=true"); the app checks them before asking.
 *
 * What it expects of the pages (they cannot be seen from here):
 *   - signed in: a client area page under /clients/ with a sign-out link (href with "logout"),
 *     or clientarea.php itself showing no password box; the sign-in page: a password box, or the
 *     address /clients/login or rp=/login; a person check: Cloudflare's interstitial ("Just a
 *     moment", its challenge form or frame);
 *   - a POST as the site's own scripts send it: form-encoded, X-Requested-With, and WHMCS's CSRF
 *     token (the page's csrfToken, or its input named token) added when the body has none;
 *   - the order form (cart.php?a=confproduct): the label in an input named hostname, the billing
 *     cycle in a select named billingcycle (values such as "monthly"), and the system and the
 *     place as radio buttons named configoption[...], each with its label; the places read
 *     "City, CC (status)" and are named as the app names them ("Sofia, Bulgaria"); the cart
 *     count in #cartItemCount (or a cart link's badge).
 */
(function () {
    function clean(s) { return String(s == null ? '' : s).replace(/\s+/g, ' ').trim(); }

    // ---- the page ----

    function shown(e) {
        var r = e.getBoundingClientRect();
        if (r.width < 1 || r.height < 1) return false;
        var st = window.getComputedStyle(e);
        return st.visibility !== 'hidden' && st.display !== 'none';
    }

    function probe() {
        var path = location.pathname.toLowerCase(), href = location.href;
        var pwd = [].some.call(document.querySelectorAll('input[type=password]'), shown);
        var title = (document.title || '').toLowerCase();
        var page = 'other';
        if (pwd || /\/clients\/login/i.test(href) || /rp=\/login/i.test(href)) page = 'login';
        else if (/just a moment|attention required|checking your browser/.test(title) ||
            document.querySelector('#challenge-form, #challenge-running, #challenge-stage, #cf-challenge-running, ' +
                'iframe[src*="challenges.cloudflare.com"]')) page = 'challenge';
        else if (path.indexOf('/clients/') === 0 &&
            (document.querySelector('a[href*="logout"]') || /\/clients\/clientarea\.php$/.test(path))) page = 'client';
        return JSON.stringify({ page: page, url: href });
    }

    // ---- fetches ----

    // The full address of a path under /clients/ on this same site; null for anything else.
    function full(path) {
        try {
            var u = new URL(String(path), location.origin + '/clients/');
            return u.origin === location.origin ? u.href : null;
        } catch (e) { return null; }
    }

    function send(method, path, body) {
        var url = full(path);
        if (!url) return JSON.stringify({ code: 0, url: '', text: '' });
        try {
            var x = new XMLHttpRequest();
            x.open(method, url, false);
            if (method === 'POST') {
                x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
                x.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
            }
            x.send(method === 'POST' ? body : null);
            return JSON.stringify({ code: x.status, url: x.responseURL || url, text: x.responseText || '' });
        } catch (e) {
            return JSON.stringify({ code: 0, url: url, text: '' });
        }
    }

    function get(path) { return send('GET', path, null); }

    // WHMCS refuses a client-area POST without its CSRF token; the site's own scripts add it.
    function post(path, body) {
        body = String(body == null ? '' : body);
        if (!/(^|&)token=/.test(body)) {
            var t = typeof window.csrfToken === 'string' ? window.csrfToken : '';
            if (!t) { var i = document.querySelector('input[name=token]'); if (i) t = i.value; }
            if (t) body += (body ? '&' : '') + 'token=' + encodeURIComponent(t);
        }
        return send('POST', path, body);
    }

    // ---- the order form ----

    var SYSTEM = /\b(Debian|Ubuntu|CentOS|AlmaLinux|Rocky|Windows|Fedora|Arch|Linux)\b/i;
    var COUNTRIES = { US: 'United States', UK: 'United Kingdom', GB: 'United Kingdom', DE: 'Germany', BG: 'Bulgaria',
        NL: 'Netherlands', FR: 'France', SG: 'Singapore', CA: 'Canada' };

    // A place's name as the app gives it: "Sofia, BG (Out of stock)" is "Sofia, Bulgaria".
    function placeCode(label) {
        var c = clean(label);
        var name = c.split(/\s*(?:…|\.\.\.|\s[-–—]\s|\(|\bOut of stock\b|\bIn stock\b|\bTesting\b|\bStock\b|\bSold out\b|\bUnavailable\b)/i)[0]
            .trim().replace(/,+$/, '');
        var comma = name.indexOf(',');
        var city = (comma < 0 ? name : name.slice(0, comma)).trim();
        var cc = comma < 0 ? '' : name.slice(comma + 1).trim();
        var country = COUNTRIES[cc.toUpperCase()] || cc;
        return country ? city + ', ' + country : city;
    }

    // The words shown for a radio: its own label, else the text after it up to the next radio.
    function radioLabel(r) {
        if (r.id) {
            var f = document.querySelector('label[for="' + r.id.replace(/"/g, '\\"') + '"]');
            if (f && clean(f.textContent)) return clean(f.textContent);
        }
        var wrap = r.closest('label');
        if (wrap && clean(wrap.textContent)) return clean(wrap.textContent);
        var t = '';
        for (var n = r.nextSibling; n && t.length < 400; n = n.nextSibling) {
            if (n.nodeType === 1 && (n.matches('input[type=radio]') || n.querySelector('input[type=radio]'))) break;
            t += ' ' + (n.textContent || '');
        }
        return clean(t).slice(0, 400);
    }

    // The radio sets of the form, by name: the systems, and the places.
    function groups() {
        var by = {}, names = [];
        [].forEach.call(document.querySelectorAll('input[type=radio][name^=configoption]'), function (r) {
            var l = radioLabel(r);
            if (!l) return;
            if (!by[r.name]) { by[r.name] = []; names.push(r.name); }
            by[r.name].push({ el: r, label: l });
        });
        var sets = names.map(function (n) { return by[n]; });
        var os = sets.filter(function (g) {
            var hits = g.filter(function (o) { return SYSTEM.test(o.label); }).length;
            return hits > 0 && hits * 2 >= g.length;
        })[0] || [];
        var place = sets.filter(function (g) {
            return g !== os && g.filter(function (o) { return /^[^,]{2,40},\s*\S/.test(o.label); }).length * 2 >= g.length;
        })[0] || [];
        return { os: os, place: place };
    }

    function onForm() {
        var a = location.href;
        if (a.indexOf('cart.php') < 0 || a.indexOf('confproduct') < 0) return false;
        if (!document.querySelector('input[name^=configoption], select[name=billingcycle], input[name=hostname]')) return false;
        // While the page is still reloading its options (after a new billing cycle) the form is
        // not settled, and it is not reported as the form yet.
        return !(window.jQuery && window.jQuery.active > 0);
    }

    function cartItems() {
        var e = document.querySelector('#cartItemCount, .cart-item-count, a[href*="cart.php?a=view"] .badge');
        var n = e ? parseInt(clean(e.textContent), 10) : 0;
        return isNaN(n) ? 0 : n;
    }

    function wantedOs(spec, g) {
        var re = new RegExp('\\b' + clean(spec.os).replace(/[.*+?^${}()|[\]\\]/g, '\\$&').replace(/ /g, '\\s*') + '\\b', 'i');
        return g.os.filter(function (o) { return re.test(o.label); })[0] || null;
    }
    // The place asked for; of two with that name, the one not marked out of stock.
    function wantedPlace(spec, g) {
        var want = clean(spec.place).toLowerCase();
        var all = g.place.filter(function (o) { return placeCode(o.label).toLowerCase() === want; });
        return all.filter(function (o) { return !/out of stock|sold out|unavailable|no stock/i.test(o.label); })[0] || all[0] || null;
    }

    var last = null; // the spec of the last fill, for orderState

    function state(spec) {
        var g = groups();
        var os = g.os.filter(function (o) { return o.el.checked; })[0];
        var place = g.place.filter(function (o) { return o.el.checked; })[0];
        var host = document.querySelector('input[name=hostname]');
        var cycle = document.querySelector('select[name=billingcycle]');
        return JSON.stringify({
            onForm: onForm(),
            label: host ? host.value : '',
            os: os ? os.label : '',
            place: place ? placeCode(place.label) : '',
            cycle: cycle ? cycle.value : '',
            osFound: !!(spec && wantedOs(spec, g)),
            placeFound: !!(spec && wantedPlace(spec, g)),
            cartItems: cartItems(),
        });
    }

    // Sets a box's value the way typing would, so the page's own code sees it.
    function put(e, v) {
        Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(e, v);
        e.dispatchEvent(new Event('input', { bubbles: true }));
        e.dispatchEvent(new Event('change', { bubbles: true }));
    }

    // Checks a radio as a person would: through its label (styled radios hide the input), then
    // the page's iCheck, then directly.
    function choose(r) {
        if (r.checked) return;
        var l = (r.id && document.querySelector('label[for="' + r.id.replace(/"/g, '\\"') + '"]')) || r.closest('label');
        if (l) l.click();
        if (!r.checked && window.jQuery && window.jQuery.fn && window.jQuery.fn.iCheck) window.jQuery(r).iCheck('check');
        if (!r.checked) r.click();
        if (!r.checked) { r.checked = true; r.dispatchEvent(new Event('change', { bubbles: true })); }
    }

    function fillOrder(text) {
        var spec;
        try { spec = JSON.parse(text); } catch (e) { spec = null; }
        if (!spec) return state(last);
        last = spec;
        if (!onForm()) return state(spec);
        // The cycle first: a new cycle makes the page reload its options, so the rest waits for
        // the next fill.
        var cycle = document.querySelector('select[name=billingcycle]');
        if (cycle && spec.cycle && cycle.value !== spec.cycle &&
            [].some.call(cycle.options, function (o) { return o.value === spec.cycle; })) {
            cycle.value = spec.cycle;
            cycle.dispatchEvent(new Event('change', { bubbles: true }));
            return state(spec);
        }
        var host = document.querySelector('input[name=hostname]');
        if (host && spec.label && host.value !== spec.label) put(host, spec.label);
        var g = groups(), os = wantedOs(spec, g), place = wantedPlace(spec, g);
        if (os) choose(os.el);
        if (place) choose(place.el);
        return state(spec);
    }

    function orderState() { return state(last); }

    window.__lpAv = {
        probe: probe,
        get: get,
        post: post,
        fillOrder: fillOrder,
        orderState: orderState,
    };
})();
