/*
 * Stand-in for the OTA update service (port 20150): GetLastFileInfo answers the version and
 * update time of the file the run holds, GetFile sends that file; each request's JSON body is
 * recorded.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class OtaService extends HttpStandIn {
    public volatile String fileVersion = "0.47";
    /** Seconds since the epoch when the update is due. */
    public volatile long updateTimestamp = 0;
    public volatile byte[] file = new byte[0];

    public OtaService() {
        super(20150);
    }

    @Override
    protected byte[] answer(Request request) {
        if (request.path.equals("/api/OTAServer/OTADownload/GetLastFileInfo/"))
            return ("[{\"file_version\":\"" + fileVersion + "\",\"update_timestamp\":" + updateTimestamp + "}]").getBytes(StandardCharsets.UTF_8);
        if (request.path.equals("/api/OTAServer/OTADownload/GetFile/"))
            return file;
        return null;
    }

    @Override
    protected String contentType(Request request) {
        return "application/json; charset=utf-8";
    }
}
