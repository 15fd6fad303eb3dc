import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound device: a mixer whose one line takes audio at its real rate and
 * discards it, so that MicroEmulator can make MIDI players on a machine without a sound card.
 */
public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "no sound", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        Line.Info lineInfo = new DataLine.Info(SourceDataLine.class, null);
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{Mixer.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": return new Line.Info[]{lineInfo};
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                case "getLine": return line(lineInfo);
                default: return other(p, m.getName(), m.getReturnType(), a);
            }
        });
    }

    private static Object line(Line.Info lineInfo) {
        Object[] format = new Object[1];
        int[] size = {4096};
        return Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{SourceDataLine.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "open":
                    format[0] = a != null && a.length > 0 ? a[0] : new AudioFormat(44100, 16, 2, true, false);
                    if (a != null && a.length > 1) size[0] = (Integer) a[1];
                    return null;
                case "getFormat": return format[0];
                case "getLineInfo": return lineInfo;
                case "getBufferSize": case "available": return size[0];
                case "write":
                    AudioFormat f = (AudioFormat) format[0];
                    Thread.sleep((long) ((Integer) a[2] * 1000 / (f.getFrameSize() * f.getFrameRate())));
                    return a[2];
                case "isOpen": return format[0] != null;
                case "isRunning": case "isActive": return true;
                case "getControls": return new Control[0];
                case "getControl": throw new IllegalArgumentException();
                default: return other(p, m.getName(), m.getReturnType(), a);
            }
        });
    }

    private static Object other(Object proxy, String name, Class<?> type, Object[] args) {
        if (name.equals("equals")) return proxy == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }
}
