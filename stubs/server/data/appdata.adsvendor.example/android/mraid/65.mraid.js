// Stand-in for the ads service's MRAID script: a small MRAID 2 subset whose calls go to the app's
// bridge, window.richieMraidBridge.postMessage(base, parametersJson, callbackId).
(function () {
    var nextRequest = 1;
    var waiting = {};

    function send(base, payload, parameters) {
        parameters = parameters || {};
        parameters.payload = payload || {};
        window.richieMraidBridge.postMessage(base, JSON.stringify(parameters), "");
    }

    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return "default"; },
        isViewable: function () { return true; },
        addEventListener: function () {},
        removeEventListener: function () {},
        open: function (url) { send("mraid.open", {url: url}); },
        storePicture: function (url) { send("mraid.storePicture", {data: url}); },
        playVideo: function (url) { send("mraid.playVideo", {data: url}); },
        createCalendarEvent: function (event) { send("mraid.createCalendarEvent", event); }
    };

    window.richie = {
        submitForm: function (form) { send("richie.submitForm", form); },
        analyticsEvent: function (namePath) { send("richie.analyticsevent", {event_name_path: namePath}); },
        setGlobalPersistedParameter: function (key, value) {
            send("richie.setGlobalPersistedParameter", {key: key, value: value});
        },
        getGlobalPersistedParameter: function (key, callback) {
            var id = nextRequest++;
            waiting[id] = callback;
            send("richie.getGlobalPersistedParameter", {key: key}, {requestIdentifier: id});
        },
        sdk: {
            executeCallback: function (id, json) {
                var callback = waiting[id];
                delete waiting[id];
                if (callback) {
                    callback(JSON.parse(json).value);
                }
            }
        }
    };
})();
