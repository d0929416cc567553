if (!window.heartbeat) {
    window.heartbeat = setInterval(function() {
        console.log('######');
    }, 1000);
}
