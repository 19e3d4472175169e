/* Live preview player: tells the host every interval that this page still shows the stream. */
var LivePlayer = {
    ping: function (url, intervalMillis) {
        setInterval(function () {
            var request = new XMLHttpRequest();
            request.open("POST", url);
            request.send();
        }, intervalMillis);
    }
};
