/*
 * Returns a JavaScript snippet for injection into a page; all the work happens in the browser. The
 * snippet wraps fetch and XMLHttpRequest, parses each routestats response, keeps the business,
 * comfortplus and vip levels that are not hidden, and leaves a JSON string summarizing them on a
 * window property for later reading.
 */
package plus.by.taxi;

final class YandexWebCapture {
    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private YandexWebCapture() {}

    /**
     * Script that hooks fetch and XMLHttpRequest, watches routestats responses and stores
     * a JSON summary of the allowed service levels in window.__taxiByPlusCapturedQuote.
     */
    static String source() {
        // The install flag makes a second injection a no-op, so the wrappers never stack. numberOf
        // drops whitespace, including non-breaking spaces, then takes the first number and accepts
        // a comma decimal, so "1 234,5" gives 1234.5. A level's price comes from the raw final
        // price, then max_price_as_decimal, then price. exactResponse is true if there is a
        // top-level offer or any kept level is exact, and sessionAuthorized copies it. The fetch
        // wrapper reads a clone, so the page can still consume the body. All parse errors are
        // swallowed, leaving the previous capture or route null.
        return "(function(){"
                + "if(window.__taxiByPlusCaptureInstalled)return;"
                + "window.__taxiByPlusCaptureInstalled=true;"
                + "window.__taxiByPlusCapturedQuote=null;"
                + "const numberOf=v=>{if(v===null||v===undefined)return null;const m=String(v).replace(/[\\s\\u00a0\\u202f]/g,'').match(/-?\\d+(?:[.,]\\d+)?/);if(!m)return null;const n=Number(m[0].replace(',','.'));return Number.isFinite(n)?n:null;};"
                + "const capture=(url,body,data)=>{try{if(!String(url||'').includes('/3.0/routestats')||!data)return;const all=Array.isArray(data.service_levels)?data.service_levels:[];const topOffer=Boolean(data.offer);let exact=topOffer;const allowed=new Set(['business','comfortplus','vip']);const levels=all.filter(x=>x&&!x.is_hidden&&allowed.has(String(x.class||''))).map(x=>{const hasRaw=Boolean(x.prices&&x.prices.raw&&x.prices.raw.final_price!=null);const isExact=Boolean(topOffer||x.offer||x.is_fixed_price===true||hasRaw);if(isExact)exact=true;const raw=hasRaw?x.prices.raw.final_price:(x.max_price_as_decimal!=null?x.max_price_as_decimal:x.price);return {class:String(x.class||''),name:String(x.name||'').slice(0,60),price:numberOf(raw),isExact,waitingSeconds:x.estimated_waiting?numberOf(x.estimated_waiting.seconds):null,hasSurge:Boolean(x.paid_options)};});let route=null;try{const request=typeof body==='string'?JSON.parse(body):body;if(request&&Array.isArray(request.route))route=request.route;}catch(_){}window.__taxiByPlusCapturedQuote=JSON.stringify({ok:true,exactResponse:exact,sessionAuthorized:exact,currency:String(data.currency_rules&&data.currency_rules.code||''),route,levels});}catch(_){}};"
                + "const originalFetch=window.fetch;"
                + "if(typeof originalFetch==='function'){window.fetch=function(input,init){const url=typeof input==='string'?input:(input&&input.url)||'';const body=init&&init.body;return originalFetch.apply(this,arguments).then(response=>{try{if(String(url).includes('/3.0/routestats'))response.clone().json().then(data=>capture(url,body,data)).catch(()=>{});}catch(_){}return response;});};}"
                + "const XHR=window.XMLHttpRequest;"
                + "if(XHR){const open=XHR.prototype.open,send=XHR.prototype.send;XHR.prototype.open=function(method,url){this.__tbpUrl=String(url||'');return open.apply(this,arguments);};XHR.prototype.send=function(body){this.__tbpBody=body;if(this.__tbpUrl&&this.__tbpUrl.includes('/3.0/routestats'))this.addEventListener('load',()=>{try{const data=this.responseType==='json'?this.response:JSON.parse(this.responseText);capture(this.__tbpUrl,this.__tbpBody,data);}catch(_){}});return send.apply(this,arguments);};}"
                + "})();";
    }
}
