package org.zalvotix.admin.ovh

// Keeps an OVH page the full height of the window when the viewport height
// is not resolved by the page's own CSS.

object OvhViewport {

    /**
     * The script is injected only on hosts that OvhSignInFlow.trustedHost accepts. In the script,
     * measure() discards the observer records created by its own probe div; otherwise each check
     * would schedule another one. Once a probe fails, bad stays true and later runs skip the
     * check. Collected elements stay in els and keep the min-height even after they grow. With
     * innerHeight 800 the min-height is 740px, and it never goes below 0px.
     */
    fun applies(url: String?): Boolean = OvhSignInFlow.trustedHost(url)

    // Probes whether 100vh resolves to a usable height. If not, pins <html> and
    // <body> to window.innerHeight and gives collapsed main containers and the
    // form's ancestors a min-height 60px shorter. Re-runs on resize and on DOM
    // changes (debounced); a second injection just re-applies and returns 'again'.
    val script: String =
        """
        (function(){
          if(window.__lpVh){window.__lpVh();return 'again';}
          var els=[],bad=false,timer=null,obs=null;
          function measure(){
            var b=document.body,de=document.documentElement;if(!b||!de)return 1;
            var t=document.createElement('div');
            t.style.cssText='position:fixed;top:0;left:-9999px;width:1px;height:100vh;visibility:hidden;pointer-events:none';
            b.appendChild(t);var h=t.getBoundingClientRect().height;b.removeChild(t);
            if(obs)obs.takeRecords();return h;
          }
          function fix(){
            var h=window.innerHeight||0;if(h<=0)return;
            var b=document.body,de=document.documentElement;if(!b||!de)return;
            if(!bad){if(measure()>0&&de.clientHeight>0)return;bad=true;}
            de.style.height=h+'px';b.style.height=h+'px';
            var min=Math.max(h-60,0)+'px';
            ['.main','.main_left','.main_content'].forEach(function(s){
              var e=document.querySelector(s);
              if(e&&els.indexOf(e)<0&&e.getBoundingClientRect().height<=1)els.push(e);
            });
            var f=document.querySelector('form');
            for(var e=f&&f.parentElement;e&&e!==b&&e!==de;e=e.parentElement){
              if(els.indexOf(e)<0&&e.getBoundingClientRect().height<=1)els.push(e);
            }
            els.forEach(function(e){e.style.minHeight=min;});
          }
          window.__lpVh=fix;
          window.addEventListener('resize',fix);
          try{obs=new MutationObserver(function(){if(timer)return;timer=setTimeout(function(){timer=null;fix();},120);});obs.observe(document.documentElement,{childList:true,subtree:true});}catch(e){}
          fix();return 'ok';
        })()
        """.trimIndent()
}
