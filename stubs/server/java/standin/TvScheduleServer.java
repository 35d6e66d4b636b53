package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;

import standin.CatalogueServer.Site;

/**
 * Stand-in for the TV schedule site (App.tvSchedulePath, not the real site): the POST of a date
 * (form date=D-M-YYYY) answers that day's listings as the site's HTML, from schedule/schedule.json:
 * a script with the site's token, and a .sch_last block per show airing on the date's weekday
 * (poster, episode title, season link and label, plot, channel and times). A series that the
 * catalogue knows (titles/titles.json) links to its season on the is_series site with that
 * episode's title and plot; another show has no link. A date that doesn't parse lists nothing.
 * Its host is the is_series site's (flixanity.example, StreamSitesServer), which hands the path on.
 */
public final class TvScheduleServer {

    private TvScheduleServer() {
    }

    static final Site SCHEDULE = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String date = String.valueOf(StandInServer.form(exchange).get("date"));
            StringBuilder page = new StringBuilder("<html><head><script>var token = '")
                    .append(Integer.toHexString(("schedule" + date).hashCode())).append("'; loadSchedule();</script></head><body>");
            String day;
            try {
                day = LocalDate.parse(date, DateTimeFormatter.ofPattern("d-M-yyyy")).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
            } catch (DateTimeParseException e) {
                day = "";
            }
            JSONArray shows = new JSONObject(StandInServer.text("schedule/schedule.json")).getJSONArray("shows");
            for (int i = 0; i < shows.length(); i++) {
                JSONObject show = shows.getJSONObject(i);
                if (!show.getJSONArray("days").toString().contains('"' + day + '"')) continue;
                int season = show.getInt("season");
                int episode = show.getInt("episode");
                JSONObject t = CatalogueServer.byTitle(show.getString("title"), "", true);
                String label = "Season " + season, name = "Episode " + episode, plot = "Coming soon...";
                if (t != null && t.getJSONObject("seasons").has(String.valueOf(season))) {
                    String link = CatalogueServer.siteUrl("is_series", t, "", season) + "/season/" + season;
                    label = "<a href=\"" + link + "\">" + label + "</a>";
                    JSONObject ep = t.getJSONObject("seasons").getJSONArray(String.valueOf(season)).getJSONObject(episode - 1);
                    name = ep.getString("name");
                    plot = ep.getString("overview");
                }
                page.append("<div class=\"sch_last\"><img data-src=\"https://backend.example/images22/")
                        .append(show.getString("title").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-"))
                        .append(".jpg\" alt=\"").append(show.getString("title")).append("\"><div class=\"episode\"><h5>")
                        .append(name).append("</h5><span>").append(label).append(" - Episode ").append(episode)
                        .append("</span><p>").append(plot).append("</p></div><div class=\"channel\">on ")
                        .append(show.getString("channel")).append(" <span>Start: ").append(show.getString("start"))
                        .append("</span> <span>End: ").append(show.getString("end")).append("</span> <a>Watch</a></div></div>");
            }
            html(exchange, page.append("</body></html>").toString());
        }
    };
}
