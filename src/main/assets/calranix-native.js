// Page side of NativeBridge, injected at document start with __HOST__ replaced by the name of the
// host object. window.CalranixNative offers the bridge methods; each call with a reply returns a
// Promise that settles on the host's answer ({id, ok, result} or {id, ok: false, error}).
(function () {
  var host = window.__HOST__;
  if (!host || window.CalranixNative) return;
  var pending = {};
  var next = 0;

  host.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    var call = reply && pending[reply.id];
    if (!call) return;
    delete pending[reply.id];
    if (reply.ok) call.resolve(reply.result); else call.reject(new Error(reply.error));
  });

  function post(message) { host.postMessage(JSON.stringify(message)); }

  // Ids are 1 to 12 digit strings, as BridgeMessages.parse expects.
  function call(method, params) {
    next = next % 999999999999 + 1;
    var id = String(next);
    return new Promise(function (resolve, reject) {
      pending[id] = { resolve: resolve, reject: reject };
      post({ id: id, method: method, params: params || {} });
    });
  }

  window.CalranixNative = {
    setBadge: function (count) { post({ method: 'setBadge', params: { count: count } }); },
    registerPush: function () { return call('registerPush'); },
    pickFile: function (accept) { return call('pickFile', { accept: accept || [] }); },
    requestMic: function () { return call('requestMic'); }
  };
})();
