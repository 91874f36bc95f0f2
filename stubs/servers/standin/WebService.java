/*
 * Stand-in for the company's web service (port 20180): the user lookup answers the names the run
 * holds in drivers, the station list the stations it holds; AlcoholBoot, AlcoholMapping,
 * InsertAlcohol and the keepalive are recorded and answered 200.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebService extends HttpStandIn {
    /** Driver names by "OperatorCode/emp_ID"; GetUserName, which has no operator, looks up "/emp_ID". */
    public final Map<String, String> drivers = new ConcurrentHashMap<>();
    /** Stations, each with id, OperatorCode, station_name and LINE_category. */
    public final List<Map<String, String>> stations = new CopyOnWriteArrayList<>();

    public WebService() {
        super(20180);
    }

    @Override
    protected byte[] answer(Request request) {
        StringBuilder items = new StringBuilder();
        if (request.path.endsWith("/MDT_USER.asmx/GetUserName_20220912") || request.path.endsWith("/MDT_USER.asmx/GetUserName")) {
            String name = drivers.get(request.params.getOrDefault("OperatorCode", "") + "/" + request.params.get("emp_ID"));
            if (name != null)
                items.append("<Item USER_NAME=\"").append(xml(name)).append("\" />");
        } else if (request.path.endsWith("/MDT_Alcohol.asmx/Alcohol_Station_Info")) {
            for (Map<String, String> station : stations) {
                items.append("<Item");
                for (String key : new String[]{"id", "OperatorCode", "station_name", "LINE_category"})
                    items.append(' ').append(key).append("=\"").append(xml(station.getOrDefault(key, ""))).append('"');
                items.append(" />");
            }
        } else if (!request.path.matches(".*/(MDT_Alcohol\\.asmx/(AlcoholBoot|AlcoholMapping|InsertAlcohol)|KeepAlive\\.asmx/validate)")) {
            return null;
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Items>" + items + "</Items>").getBytes(StandardCharsets.UTF_8);
    }
}
