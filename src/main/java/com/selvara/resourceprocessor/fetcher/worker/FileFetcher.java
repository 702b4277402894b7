/*
 * Opens a local file named by a "file" URI and returns it as a buffered stream in FetchedData,
 * with no metadata. The same class keeps the static extension-to-MIME table that both this worker
 * and AssetFetcher use to set the content type, through mimeTypeForFilename and then
 * mimeTypeForExtension. The table is filled once when the class loads and is only read after that.
 */
package com.selvara.resourceprocessor.fetcher.worker;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class FileFetcher
        extends BasicStageWorker {

    /**
     * Shared, static table from lowercase extension to MIME type, filled when the class loads, so
     * the static lookups work before any FileFetcher is constructed.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // Order of insertion does not matter for lookup. A key put twice would keep only its later
        // value.
        MIME_TYPES.put("obj", "application/octet-stream");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("wsdl", "application/xml");
        MIME_TYPES.put("dll", "application/octet-stream");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("ram", "application/x-pn-realaudio");
        MIME_TYPES.put("bcpio", "application/x-bcpio");
        MIME_TYPES.put("sh", "application/x-sh");
        MIME_TYPES.put("m1v", "video/mpeg");
        MIME_TYPES.put("xwd", "image/x-xwindowdump");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("shar", "application/x-shar");
        MIME_TYPES.put("js", "application/x-javascript");
        MIME_TYPES.put("src", "application/x-wais-source");
        MIME_TYPES.put("dvi", "application/x-dvi");
        MIME_TYPES.put("aif", "audio/x-aiff");
        // Shell, Perl, batch and C sources (ksh, pl, bat, c, h) are all typed as text/plain, not
        // given their own script types.
        MIME_TYPES.put("ksh", "text/plain");
        MIME_TYPES.put("dot", "application/msword");
        MIME_TYPES.put("mht", "message/rfc822");
        MIME_TYPES.put("p12", "application/x-pkcs12");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("csh", "application/x-csh");
        MIME_TYPES.put("pwz", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("cdf", "application/x-netcdf");
        MIME_TYPES.put("pl", "text/plain");
        // ai, eps and ps share application/postscript, so a caller cannot tell these formats apart
        // by type.
        MIME_TYPES.put("ai", "application/postscript");
        MIME_TYPES.put("jpe", "image/jpeg");
        // jpe, jpg and jpeg all map to image/jpeg. Only these lowercase forms match, because the
        // lookup is case-sensitive.
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("py", "text/x-python");
        // Plain xml gets text/xml, while wsdl, xpdl, rdf and xsl get application/xml, so code that
        // checks for XML has to allow for both types.
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("ps", "application/postscript");
        MIME_TYPES.put("gtar", "application/x-gtar");
        MIME_TYPES.put("xpm", "image/x-xpixmap");
        MIME_TYPES.put("hdf", "application/x-hdf");
        MIME_TYPES.put("nws", "message/rfc822");
        MIME_TYPES.put("tsv", "text/tab-separated-values");
        MIME_TYPES.put("xpdl", "application/xml");
        MIME_TYPES.put("p7c", "application/pkcs7-mime");
        MIME_TYPES.put("eps", "application/postscript");
        MIME_TYPES.put("ief", "image/ief");
        MIME_TYPES.put("so", "application/octet-stream");
        MIME_TYPES.put("xlb", "application/vnd.ms-excel");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("texinfo", "application/x-texinfo");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("tex", "application/x-tex");
        MIME_TYPES.put("rtx", "text/richtext");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("aiff", "audio/x-aiff");
        MIME_TYPES.put("aifc", "audio/x-aiff");
        MIME_TYPES.put("exe", "application/octet-stream");
        MIME_TYPES.put("sgm", "text/x-sgml");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("ustar", "application/x-ustar");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pps", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("sgml", "text/x-sgml");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("latex", "application/x-latex");
        MIME_TYPES.put("bat", "text/plain");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("ppa", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("tr", "application/x-troff");
        MIME_TYPES.put("rdf", "application/xml");
        MIME_TYPES.put("xsl", "application/xml");
        MIME_TYPES.put("eml", "message/rfc822");
        MIME_TYPES.put("nc", "application/x-netcdf");
        MIME_TYPES.put("sv4cpio", "application/x-sv4cpio");
        // Compiled and binary outputs (bin, exe, dll, so, o, a, obj) all fall back to
        // application/octet-stream.
        MIME_TYPES.put("bin", "application/octet-stream");
        MIME_TYPES.put("h", "text/plain");
        MIME_TYPES.put("tcl", "application/x-tcl");
        MIME_TYPES.put("wiz", "application/msword");
        MIME_TYPES.put("o", "application/octet-stream");
        MIME_TYPES.put("a", "application/octet-stream");
        MIME_TYPES.put("c", "text/plain");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("vcf", "text/x-vcard");
        MIME_TYPES.put("xbm", "image/x-xbitmap");
        // This is the entry a name without a dot reaches, through the "txt" default in
        // mimeTypeForFilename.
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("au", "audio/basic");
        MIME_TYPES.put("t", "application/x-troff");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("texi", "application/x-texinfo");
        MIME_TYPES.put("oda", "application/oda");
        MIME_TYPES.put("ms", "application/x-troff-ms");
        MIME_TYPES.put("rgb", "image/x-rgb");
        MIME_TYPES.put("me", "application/x-troff-me");
        MIME_TYPES.put("sv4crc", "application/x-sv4crc");
        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("mpa", "video/mpeg");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpe", "video/mpeg");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pot", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("mif", "application/x-mif");
        MIME_TYPES.put("roff", "application/x-troff");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("man", "application/x-troff-man");
        MIME_TYPES.put("etx", "text/x-setext");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("movie", "video/x-sgi-movie");
        MIME_TYPES.put("pyc", "application/x-python-code");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("pfx", "application/x-pkcs12");
        MIME_TYPES.put("mhtml", "message/rfc822");
        MIME_TYPES.put("tar", "application/x-tar");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pyo", "application/x-python-code");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("cpio", "application/x-cpio");
        MIME_TYPES.put("swf", "application/x-shockwave-flash");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp2", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        // rss is mapped to the Atom type rather than an RSS-specific one.
        MIME_TYPES.put("rss", "application/atom+xml");
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        // The input must be the ResourceRequest that BasicFetcherStage passes.
        ResourceRequest urlRequest = (ResourceRequest) input;

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(urlRequest.getUri().getPath()));
            return new FetchedData(
                    bis,
                    null,
                    mimeTypeForFilename(urlRequest.getUri().getPath()),
                    urlRequest
            );
        } catch (FileNotFoundException e) {
            throw new FetcherStageException(e);
        }
    }

    /**
     * Returns null for an unknown extension.
     */
    public static final String mimeTypeForFilename(String filename) {
        // A name with no dot defaults to "txt", giving text/plain, so "README" is typed as text
        // instead of null.
        String ext = "txt";
        // Only the last dot counts: "a.tar.gz" gives "gz", which is not in the table, and
        // "/dir.d/file" gives "d/file", also null. Mixed case fails too, as "PHOTO.JPG" gives
        // "JPG", which finds nothing.
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex >= 0) {
            ext = filename.substring(dotIndex + 1);
        }
        return mimeTypeForExtension(ext);
    }

    public static final String mimeTypeForExtension(String extension) {
        return MIME_TYPES.get(extension);
    }
}
