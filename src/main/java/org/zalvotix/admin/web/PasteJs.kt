package org.zalvotix.admin.web

import kotlinx.serialization.json.JsonPrimitive

/**
 * The script that types pasted text into the page's focused field at the cursor.
 *
 * It tries execCommand insertText first and falls back to assigning the field's value,
 * firing input and change events; it answers false when nothing suitable is focused.
 */
internal object PasteJs {
    fun script(text: String): String {
        // JSON encoding gives a quoted, escaped JavaScript string literal; U+2028 and U+2029 are
        // legal in JSON but not in older JavaScript literals, so they are escaped too.
        val arg = JsonPrimitive(text).toString()
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // With "abcdefg" selected 2..5 and t "XY", the value becomes "abXYfg" and the caret lands
        // at 4.
        return "(function(t){var e=document.activeElement;if(!e||e===document.body)return false;" +
            "try{if(document.execCommand('insertText',false,t))return true}catch(x){}" +
            "if('value' in e){var a=e.selectionStart==null?e.value.length:e.selectionStart," +
            "z=e.selectionEnd==null?e.value.length:e.selectionEnd;" +
            "var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(e),'value');" +
            "var v=e.value.slice(0,a)+t+e.value.slice(z);" +
            "if(d&&d.set)d.set.call(e,v);else e.value=v;" +
            "try{e.setSelectionRange(a+t.length,a+t.length)}catch(x){}" +
            "e.dispatchEvent(new Event('input',{bubbles:true}));" +
            "e.dispatchEvent(new Event('change',{bubbles:true}));return true}return false})($arg)"
    }
}
