// Stand-in for the ads service's slot ad selector. For a slot it picks, among the enabled ads that
// run in that slot, the one shown least so far, up to each ad's limit of showings. The showings
// are its state, which the app saves and restores.
var adSelector = (function () {
    var ads = [
        {id: "slot-ad-1", url: "https://appdata.adsvendor.example/ads/slot-ad-1.zip", byteSize: 789,
            slots: ["page", "issue"], maxShows: 1000},
        {id: "slot-ad-2", url: "https://appdata.adsvendor.example/ads/slot-ad-2.zip", byteSize: 792,
            slots: ["page"], maxShows: 1000}
    ];

    function Selector() {
        this.enabled = {};
        this.shows = {};
    }

    Selector.prototype.setState = function (state) {
        this.shows = JSON.parse(state).shows || {};
    };

    Selector.prototype.getState = function () {
        return JSON.stringify({shows: this.shows});
    };

    Selector.prototype.enableAd = function (id) {
        this.enabled[id] = true;
    };

    Selector.prototype.getAdList = function () {
        return ads.map(function (ad) {
            return {id: ad.id, url: ad.url, byteSize: ad.byteSize};
        });
    };

    Selector.prototype.getAd = function (request) {
        var best;
        for (var i = 0; i < ads.length; i++) {
            var ad = ads[i];
            var shows = this.shows[ad.id] || 0;
            if (this.enabled[ad.id] && ad.slots.indexOf(request.slotName) >= 0 && shows < ad.maxShows
                    && (best === undefined || shows < (this.shows[best.id] || 0))) {
                best = ad;
            }
        }
        return best === undefined ? undefined : {id: best.id, currentState: this.getState()};
    };

    Selector.prototype.didShowAdForSlot = function (id, slotName) {
        this.shows[id] = (this.shows[id] || 0) + 1;
    };

    Selector.prototype.didNotShowAdForSlot = function (id, slotName) {
    };

    var instance;
    return {
        getInstance: function () {
            if (instance === undefined) {
                instance = new Selector();
            }
            return instance;
        }
    };
})();
