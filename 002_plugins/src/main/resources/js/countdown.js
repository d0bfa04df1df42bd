// Fills the units of each countdown every second: every shown unit takes what is left after the
// larger shown units (years of 365 days, months of 30 days, weeks of 7 days).
(function () {
  var SECONDS = {years: 31536000, months: 2592000, weeks: 604800, days: 86400, hours: 3600, mins: 60, secs: 1};
  function update() {
    var countdowns = document.querySelectorAll(".countdown[data-countdown-date]");
    for (var i = 0; i < countdowns.length; i++) {
      var countdown = countdowns[i];
      var left = Math.max(0, Math.floor((Date.parse(countdown.getAttribute("data-countdown-date")) - Date.now()) / 1000));
      var units = countdown.querySelectorAll(".countdown-unit");
      for (var j = 0; j < units.length; j++) {
        var size = SECONDS[units[j].getAttribute("data-unit")];
        var value = Math.floor(left / size);
        left -= value * size;
        units[j].querySelector(".countdown-value").textContent = value < 10 ? "0" + value : value;
      }
    }
  }
  update();
  setInterval(update, 1000);
})();
