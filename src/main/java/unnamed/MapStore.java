package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;
import de.zentevia.util.SoapException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The downloaded maps, kept in the record store "Maps". Each record holds the data source, the
 * scale asked for, the extent (minX/maxX longitudes, minY/maxY latitudes) and the PNG image. A map
 * not in the store is fetched from the map service on a thread of its own, one download at a time;
 * the newest request waits while one runs, older waiting ones are dropped.
 */
public final class MapStore implements Runnable {

    public static final String RECORD_STORE_NAME = "Maps";

    private LocViewer app;
    private RecordStore store;
    private int viewWidth = 176;
    private int viewHeight = 208;
    private String user;
    private String password;
    private String dataSource;
    private AuthClient auth;
    // the client whose user and password the service refused a token: no download for it
    private AuthClient refusedAuth;

    // the download thread, null while none runs, and the request waiting for it
    private Thread loader;
    private MapCanvas waitingCanvas;
    private double waitingLat;
    private double waitingLon;
    private double waitingScale;

    public MapStore(LocViewer app) throws RecordStoreException {
        this.app = app;
        store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
        refresh();
        app.addClosable(this);
    }

    public final synchronized void setViewSize(int width, int height) {
        if (width > 0 && height > 0) {
            viewWidth = width;
            viewHeight = height;
        }
    }

    /**
     * Rereads user, password and data source (options 8 to 10). Changed credentials need a new
     * token.
     */
    public final synchronized void refresh() {
        String newUser = option(8);
        String newPassword = option(9);
        if (auth == null || !newUser.equals(user) || !newPassword.equals(password)) {
            auth = new AuthClient();
        }
        user = newUser;
        password = newPassword;
        dataSource = option(10);
    }

    /**
     * An option's text; an empty option reads as "".
     */
    private String option(int id) {
        String value = app.getOptions().readString(id, false);
        return value == null ? "" : value;
    }

    public final synchronized void close() {
        waitingCanvas = null;
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            store = null;
        }
    }

    /**
     * The map for the centre (latitude, longitude) and scale: a stored map of the current data
     * source and this scale whose inner 90 % holds the centre, returned at once; otherwise a
     * download is started that hands the map to canvas.showMap, and null is returned. No download
     * starts once the service has refused a token for the current user and password.
     */
    public final synchronized MapResponse requestMap(MapCanvas canvas, double lat, double lon, double scale)
            throws IOException, RecordStoreException {
        MapResponse stored = findMap(dataSource, lat, lon, scale);
        if (stored != null || auth == refusedAuth) {
            return stored;
        }
        waitingCanvas = canvas;
        waitingLat = lat;
        waitingLon = lon;
        waitingScale = scale;
        if (loader == null) {
            loader = new Thread(this);
            loader.start();
        }
        return null;
    }

    /**
     * Download thread: fetches the waiting requests one after the other until none is left.
     */
    public final void run() {
        while (true) {
            MapCanvas canvas;
            double lat;
            double lon;
            double scale;
            String source;
            String name;
            String pass;
            AuthClient client;
            int width;
            int height;
            synchronized (this) {
                if (waitingCanvas == null || store == null || auth == refusedAuth) {
                    loader = null;
                    return;
                }
                canvas = waitingCanvas;
                waitingCanvas = null;
                lat = waitingLat;
                lon = waitingLon;
                scale = waitingScale;
                source = dataSource;
                name = user;
                pass = password;
                client = auth;
                width = viewWidth;
                height = viewHeight;
            }
            try {
                MapResponse map = download(client, name, pass, source, lat, lon, scale, width, height);
                synchronized (this) {
                    if (store != null) {
                        addMap(source, scale, map);
                    }
                }
                canvas.showMap(map);
            } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                app.showError(message == null || message.length() == 0 ? e.toString() : message);
            }
        }
    }

    /**
     * The view around the centre: 4 x scale metres wide, its height after the view's shape.
     */
    private static Envelope viewBounds(double lat, double lon, double scale, int width, int height) {
        double widthMeters = 4D * scale;
        double halfLon = GeoMath.metersToDegreesLon(lat, widthMeters) / 2D;
        double halfLat = GeoMath.metersToDegreesLat(widthMeters * height / width) / 2D;
        Envelope view = new Envelope();
        view.minX = lon - halfLon;
        view.maxX = lon + halfLon;
        view.minY = lat - halfLat;
        view.maxY = lat + halfLat;
        return view;
    }

    private MapResponse download(AuthClient client, String name, String pass, String source,
            double lat, double lon, double scale, int width, int height) throws Exception {
        String token;
        try {
            token = client.getToken(name, pass);
        } catch (SoapException e) {
            // refused: the same user and password are not sent again until refresh() reads others
            synchronized (this) {
                refusedAuth = client;
            }
            throw e;
        }
        MapAreaMarshaller area = new MapAreaMarshaller();
        area.extent = viewBounds(lat, lon, scale, width, height);
        area.scale = new Long(Math.max(1L, (long) Math.floor(scale + 0.5)));
        MapImageOptions options = new MapImageOptions();
        options.dataSource = source;
        options.mapImageSize = new MapImageSize();
        options.mapImageSize.width = width;
        options.mapImageSize.height = height;
        MapImageInfo[] infos = new MapImageService().getMaps(new MapAreaMarshaller[] {area},
                new MapImageOptions[] {options}, token);
        if (infos.length == 0) {
            throw new IOException("No map");
        }
        MapResponse map = new MapResponse();
        map.bounds = infos[0].mapArea.extent;
        map.imageData = MapImageService.readUrl(infos[0].mapUrl);
        return map;
    }

    private void addMap(String source, double scale, MapResponse map) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(source);
        out.writeDouble(scale);
        out.writeDouble(map.bounds.minX);
        out.writeDouble(map.bounds.minY);
        out.writeDouble(map.bounds.maxX);
        out.writeDouble(map.bounds.maxY);
        out.writeInt(map.imageData.length);
        out.write(map.imageData);
        out.close();
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
    }

    private MapResponse findMap(String source, double lat, double lon, double scale)
            throws IOException, RecordStoreException {
        if (store == null) {
            return null;
        }
        RecordEnumeration it = store.enumerateRecords(null, null, false);
        try {
            while (it.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(it.nextRecord()));
                if (!in.readUTF().equals(source) || in.readDouble() != scale) {
                    continue;
                }
                Envelope bounds = readBounds(in);
                double marginX = (bounds.maxX - bounds.minX) * 0.05;
                double marginY = (bounds.maxY - bounds.minY) * 0.05;
                if (lon >= bounds.minX + marginX && lon <= bounds.maxX - marginX
                        && lat >= bounds.minY + marginY && lat <= bounds.maxY - marginY) {
                    MapResponse map = new MapResponse();
                    map.bounds = bounds;
                    map.imageData = new byte[in.readInt()];
                    in.readFully(map.imageData);
                    return map;
                }
            }
        } finally {
            it.destroy();
        }
        return null;
    }

    private static Envelope readBounds(DataInputStream in) throws IOException {
        Envelope bounds = new Envelope();
        bounds.minX = in.readDouble();
        bounds.minY = in.readDouble();
        bounds.maxX = in.readDouble();
        bounds.maxY = in.readDouble();
        return bounds;
    }

    /**
     * The stored maps, one String[] {data source, centre x (longitude), centre y (latitude)} each.
     */
    public final synchronized Vector listMaps() throws IOException, RecordStoreException {
        Vector maps = new Vector();
        if (store == null) {
            return maps;
        }
        RecordEnumeration it = store.enumerateRecords(null, null, false);
        try {
            while (it.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(it.nextRecord()));
                String source = in.readUTF();
                in.readDouble();
                Envelope bounds = readBounds(in);
                maps.addElement(new String[] {source, centre(bounds.minX, bounds.maxX),
                        centre(bounds.minY, bounds.maxY)});
            }
        } finally {
            it.destroy();
        }
        return maps;
    }

    /**
     * The middle of min and max, rounded to 5 decimals.
     */
    private static String centre(double min, double max) {
        return CoordParser.formatDecimal(Math.floor((min + max) / 2D * 100000D + 0.5) / 100000D, 5);
    }

    /**
     * Deletes every stored map of the data source (null: any) whose centre x is below (op 1) or
     * above (op 2) x and whose centre y is below or above y (a null bound or another op: any).
     */
    public final synchronized void deleteMaps(String source, int xOp, Double x, int yOp, Double y)
            throws IOException, RecordStoreException {
        if (store == null) {
            return;
        }
        Vector ids = new Vector();
        RecordEnumeration it = store.enumerateRecords(null, null, false);
        try {
            while (it.hasNextElement()) {
                int id = it.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                String mapSource = in.readUTF();
                in.readDouble();
                Envelope bounds = readBounds(in);
                if ((source == null || source.equals(mapSource))
                        && compare((bounds.minX + bounds.maxX) / 2D, xOp, x)
                        && compare((bounds.minY + bounds.maxY) / 2D, yOp, y)) {
                    ids.addElement(new Integer(id));
                }
            }
        } finally {
            it.destroy();
        }
        for (int i = 0; i < ids.size(); i++) {
            store.deleteRecord(((Integer) ids.elementAt(i)).intValue());
        }
    }

    private static boolean compare(double value, int op, Double bound) {
        if (bound == null) {
            return true;
        }
        if (op == 1) {
            return value < bound.doubleValue();
        }
        if (op == 2) {
            return value > bound.doubleValue();
        }
        return true;
    }
}
