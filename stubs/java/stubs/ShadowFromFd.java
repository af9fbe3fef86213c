// Part of the Robolectric host, not of the app: the host's ParcelFileDescriptor.fromFd needs
// Os.fcntlInt, which Robolectric lacks, and hands back descriptor 0. This shadow duplicates the
// descriptor for real (dup(2) in stubs/native/host.c), as Android does.
package stubs;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowFromFd extends ShadowParcelFileDescriptor {
    static {
        System.loadLibrary("host");
    }

    private static native int dup(int fd);

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.adoptFd(dup(fd));
    }
}
