// Stand-in for android.graphics.pdf.PdfRenderer under Robolectric (whose real one reaches native
// pdfium and fails): a shadow that reads the page count and each page's MediaBox size from the
// PDF file (plain objects and object streams; encrypted files are not read); its pages
// (ShadowPdfRendererPage) render plain white.
package app.pdf.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*([-+]?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        this.input = input;
        // Read without moving the descriptor's offset, and without closing it.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
        }
        String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) throw new IOException("file not in PDF format or corrupted");
        // Later definitions of an object (incremental updates) replace earlier ones.
        Map<String, String> objects = new LinkedHashMap<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) objects.put(object.group(1), object.group(2));
        for (String body : new ArrayList<>(objects.values())) {
            if (OBJECT_STREAM.matcher(body).find()) readObjectStream(body, objects);
        }
        // Pages are counted in the order their objects appear in the file, not by walking the
        // /Pages tree as the real renderer does, so an index can name a different page than on a
        // device.
        for (String body : objects.values()) {
            if (PAGE.matcher(body).find()) pageSizes.add(mediaBox(body, objects, 0));
        }
    }

    /** Adds the objects packed in an object stream: number/offset pairs, then the objects. */
    private static void readObjectStream(String body, Map<String, String> objects) throws IOException {
        Matcher first = FIRST.matcher(body);
        Matcher stream = STREAM.matcher(body);
        int end = body.lastIndexOf("endstream");
        if (!first.find() || !stream.find() || end < stream.end()) return;
        byte[] bytes = body.substring(stream.end(), end).getBytes(StandardCharsets.ISO_8859_1);
        if (body.contains("/FlateDecode")) {
            bytes = new InflaterInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        String data = new String(bytes, StandardCharsets.ISO_8859_1);
        int offset = Integer.parseInt(first.group(1));
        if (offset > data.length()) return;
        String[] header = data.substring(0, offset).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length; i += 2) {
            int start = offset + Integer.parseInt(header[i + 1]);
            int stop = i + 3 < header.length ? offset + Integer.parseInt(header[i + 3]) : data.length();
            if (start <= stop && stop <= data.length()) objects.putIfAbsent(header[i], data.substring(start, stop));
        }
    }

    /** The page's MediaBox size in points, else its /Pages parents', else US Letter. */
    private static int[] mediaBox(String body, Map<String, String> objects, int depth) {
        Matcher box = MEDIA_BOX.matcher(body);
        if (box.find()) {
            double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
            double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
            return new int[] {(int) Math.abs(width), (int) Math.abs(height)};
        }
        Matcher parent = PARENT.matcher(body);
        if (depth < 32 && parent.find() && objects.containsKey(parent.group(1))) {
            return mediaBox(objects.get(parent.group(1)), objects, depth + 1);
        }
        return new int[] {612, 792};
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The real renderer throws IllegalStateException if another page is still open; this
        // shadow lets several pages be open at once.
        throwIfClosed();
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        // The real close also throws while a page is still open; this shadow closes regardless.
        throwIfClosed();
        doClose();
    }

    /** Also what the real finalizer calls. */
    @Implementation
    protected void doClose() {
        closed = true;
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
                // Closed quietly, as the real renderer does.
            }
            input = null;
        }
    }

    void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    int[] pageSize(int index) {
        return pageSizes.get(index);
    }
}
