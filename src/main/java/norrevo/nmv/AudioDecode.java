package norrevo.nmv;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Качаем звук по ссылке и разжимаем в 16-битное моно с частотой 48 кГц. wav разбирает джава,
 * mp3 и ogg - свои декодеры; потом всё сводим в один вид и линейной интерполяцией переводим в 48 кГц.
 */
final class AudioDecode{

  /**
   * Every decoder's output is resampled to this rate.
   */
  static final int RATE = 48000;                  // частота на выходе
  /**
   * 25 << 20 is 26,214,400 bytes.
   */
  static final int MAX_BYTES = 25 << 20;          // больше 25 МБ - сразу отказ
  /**
   * 900 seconds, which at 48 kHz caps the output at 43,200,000 samples.
   */
  static final int MAX_SECONDS = 15 * 60;         // длиннее 15 минут не берём

  /**
   * True only while downloadOnce is running, so a second 3xx inside it throws and at most one
   * redirect is followed. The flag is shared by all threads, and downloadOnce is synchronized on
   * the class, so redirected downloads run one at a time.
   */
  private static boolean redirected;              // чтобы не ходить по редиректам по кругу

  /** Одна понятная ошибка на все случаи загрузки и разбора. */
  static final class AudioException extends Exception{
    AudioException(String message){
      super(message);
    }
  }

  private AudioDecode(){
  }

  /** Качаем и сразу разжимаем - на выходе моно 48 кГц. */
  static short[] load(String url) throws AudioException{
    return decode(download(url));
  }

  /**
   * <p>Скачиваем звук по ссылке, вручную идя по редиректам и не пуская во внутренние адреса.
   * Редиректы не дальше одного, принимаем только ответ 200.</p>
   *
   * @param url ссылка с http или https.
   * @return скачанные байты файла.
   */
  static byte[] download(String url) throws AudioException{
    URL u;
    Proxy to;
    try{
      URI uri = new URI(url.trim());
      if (uri.getScheme() == null || !(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")))
        throw new AudioException("ссылка должна начинаться с http:// или https://");
      if (uri.getHost() == null) throw new AudioException("в ссылке нет адреса сайта");
      // Every address the host resolves to is checked, IPv6 unique-local ones (fc00::/7) too. One
      // internal address rejects the whole link.
      InetAddress[] all = InetAddress.getAllByName(uri.getHost());
      for (InetAddress a : all)
        if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
          || a.isAnyLocalAddress() || a.isMulticastAddress()
          || a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)
          throw new AudioException("внутренние адреса нельзя");
      u = uri.toURL();
      // Plain http goes to the address checked here, the way a request goes through a proxy: it
      // keeps the whole link and the site's name, and the name is not looked up again, so it can't
      // lead to an internal address by then. https is held to the name by the site's certificate.
      to = !u.getProtocol().equals("http") ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
        InetAddress.getByAddress(all[0].getAddress()), u.getPort() < 0 ? 80 : u.getPort()));
    }catch(AudioException e){
      // Rethrown as is, so the message is not replaced by the generic one below.
      throw e;
    }catch(Exception e){
      // Syntax errors and unknown hosts both end up here.
      throw new AudioException("кривая ссылка");
    }
    try{
      HttpURLConnection c = (HttpURLConnection) (to == null ? u.openConnection() : u.openConnection(to));
      // Redirects are followed by hand so that the target passes the same scheme and address
      // checks.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(8000);
      c.setReadTimeout(15000);
      c.setRequestProperty("User-Agent", "NoMoreVisuals-SoundPlayer");
      int code = c.getResponseCode();
      // Any 3xx code is handled as a redirect.
      if (code / 100 == 3){
        String next = c.getHeaderField("Location");
        c.disconnect();
        if (next == null) throw new AudioException("сайт перенаправил в никуда");
        // Location may be relative. A path like /a.mp3 keeps the current scheme and host.
        return downloadOnce(u.toURI().resolve(next).toString());
      }
      if (code != 200){
        c.disconnect();
        throw new AudioException("сайт ответил " + code);
      }
      // The length is -1 when the header is absent, and read then relies only on its running
      // count.
      return read(c.getInputStream(), c.getContentLengthLong());
    }catch(AudioException e){
      throw e;
    }catch(Exception e){
      throw new AudioException("не скачать: " + e.getClass().getSimpleName());
    }
  }

  private static synchronized byte[] downloadOnce(String url) throws AudioException{
    if (redirected) throw new AudioException("слишком много перенаправлений");
    redirected = true;
    try{
      return download(url);
    }finally{
      redirected = false;
    }
  }

  /**
   * <p>Читаем поток не больше MAX_BYTES. Длине из заголовка одной не верим, так что считаем и по ходу.</p>
   *
   * @param in поток с телом ответа.
   * @param length длина из заголовка или -1, если её нет.
   * @return все байты файла.
   */
  private static byte[] read(InputStream in, long length) throws IOException, AudioException{
    // A declared length over the limit is refused before any of the body is read.
    if (length > MAX_BYTES) throw new AudioException("файл больше 25 МБ");
    try (InputStream stream = in){
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16 * 1024];
      for (int n; (n = in.read(buf)) > 0; ){
        out.write(buf, 0, n);
        // Checked after each write, so no more than one 16 KB chunk past the limit is held before
        // failing.
        if (out.size() > MAX_BYTES) throw new AudioException("файл больше 25 МБ");
      }
      return out.toByteArray();
    }
  }

  /**
   * <p>Определяем формат по первым байтам - по заголовку же, а не по ссылке.</p>
   *
   * @param data все байты файла.
   * @return 48-кГц семплы моно.
   */
  static short[] decode(byte[] data) throws AudioException{
    // Fewer than 12 bytes is reported as an empty file, although the checks below only look at the
    // first 4.
    if (data.length < 12) throw new AudioException("файл пустой");
    try{
      if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') return wav(data);
      if (data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S') return ogg(data);
      // MP3 is recognised by an ID3 tag or by an MPEG frame sync, where the first 11 bits are all
      // set.
      if ((data[0] == 'I' && data[1] == 'D' && data[2] == '3') || ((data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0))
        return mp3(data);
    }catch(AudioException e){
      throw e;
    }catch(Exception e){
      // Decoder runtime errors surface as one message naming only the exception class.
      throw new AudioException("не разобрать звук: " + e.getClass().getSimpleName());
    }
    throw new AudioException("это не wav, ogg или mp3");
  }

  private static short[] wav(byte[] data) throws Exception{
    try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))){
      AudioFormat src = in.getFormat();
      // Only the sample format changes to signed 16-bit little-endian. The rate and channels stay,
      // and a frame is channels * 2 bytes.
      AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, src.getSampleRate(), 16, src.getChannels(), src.getChannels() * 2, src.getSampleRate(), false);
      try (AudioInputStream conv = AudioSystem.getAudioInputStream(pcm, in)){
        byte[] raw = conv.readAllBytes();
        // Integer division drops a trailing partial frame.
        int channels = pcm.getChannels(), frames = raw.length / (2 * channels);
        Pcm out = new Pcm(Math.round(src.getSampleRate()));
        for (int i = 0; i < frames; i++){
          int sum = 0;
          for (int ch = 0; ch < channels; ch++){
            int at = (i * channels + ch) * 2;
            // Little-endian: the low byte is masked and the high byte keeps its sign, so bytes
            // 0x00, 0x80 give -32768.
            sum += (short) ((raw[at] & 0xff) | (raw[at + 1] << 8));
          }
          // Channels are averaged rather than summed, so the result stays in [-1, 1). Stereo 16384
          // and -16384 gives 0.
          out.add((sum / (float) channels) / 32768f);
          if (out.tooLong()) break; // дальше лимита не читаем
        }
        return out.finish();
      }
    }
  }

  private static short[] mp3(byte[] data) throws Exception{
    Bitstream bitstream = new Bitstream(new ByteArrayInputStream(data));
    Decoder decoder = new Decoder();
    Pcm out = null;
    try{
      for (Header h; (h = bitstream.readFrame()) != null; ){
        SampleBuffer buf = (SampleBuffer) decoder.decodeFrame(h, bitstream);
        // The rate is known only after the first frame decodes. A file with no frames leaves out
        // null.
        if (out == null) out = new Pcm(decoder.getOutputFrequency());
        // At least 1 channel, so the average never divides by zero.
        int channels = Math.max(1, decoder.getOutputChannels()), len = buf.getBufferLength();
        short[] s = buf.getBuffer();
        // The buffer is interleaved, and a trailing partial frame is skipped.
        for (int i = 0; i + channels <= len; i += channels){
          int sum = 0;
          for (int ch = 0; ch < channels; ch++) sum += s[i + ch];
          out.add((sum / (float) channels) / 32768f);
        }
        bitstream.closeFrame();
        if (out.tooLong()) break; // дальше лимита не читаем
      }
    }finally{
      bitstream.close();
    }
    if (out == null) throw new AudioException("в mp3 нет звука");
    return out.finish();
  }

  private static short[] ogg(byte[] data) throws Exception{
    InputStream in = new ByteArrayInputStream(data);
    SyncState oy = new SyncState();
    StreamState os = new StreamState();
    Page og = new Page();
    Packet op = new Packet();
    Info vi = new Info();
    Comment vc = new Comment();
    DspState vd = new DspState();
    Block vb = new Block(vd);
    int index, bytes;
    oy.init();
    index = oy.buffer(4096);
    // The first page must fit in the first 4096 bytes read.
    bytes = in.read(oy.data, index, 4096);
    // At end of data read returns -1, and wrote gets 0 instead.
    oy.wrote(Math.max(0, bytes));
    if (oy.pageout(og) != 1) throw new AudioException("битый ogg");
    os.init(og.serialno());
    vi.init();
    vc.init();
    if (os.pagein(og) < 0) throw new AudioException("это не ogg vorbis");
    // The first packet must be the Vorbis identification header.
    if (os.packetout(op) != 1 || vi.synthesis_headerin(vc, op) < 0) throw new AudioException("это не ogg vorbis");

    // дочитываем два оставшихся заголовка vorbis
    for (int headers = 0; headers < 2; ){
      while (headers < 2){
        int result = oy.pageout(og);
        // 0 means the page needs more data, so more is read below.
        if (result == 0) break;
        if (result == 1){
          os.pagein(og);
          while (headers < 2){
            result = os.packetout(op);
            if (result == 0) break;
            if (result == -1) throw new AudioException("битый заголовок ogg");
            vi.synthesis_headerin(vc, op);
            headers++;
          }
        }
      }
      index = oy.buffer(4096);
      bytes = in.read(oy.data, index, 4096);
      // Data that ends before both remaining headers arrive is an error.
      if (bytes <= 0 && headers < 2) throw new AudioException("ogg оборвался");
      oy.wrote(Math.max(0, bytes));
    }

    int channels = vi.channels;
    Pcm out = new Pcm(vi.rate);
    vd.synthesis_init(vi);
    vb.init(vd);
    // synthesis_pcmout hands back the channel arrays through this one-element holder. offsets
    // gives each channel's start index in them.
    float[][][] pcmHolder = new float[1][][];
    int[] offsets = new int[channels];
    for (boolean eos = false; !eos; ){
      while (!eos){
        int result = oy.pageout(og);
        if (result == 0) break;
        // -1 means bytes were skipped to find the next page.
        if (result == -1) continue;
        os.pagein(og);
        while (true){
          result = os.packetout(op);
          if (result == 0) break;
          // -1 marks a gap in the packet sequence, and that packet is skipped.
          if (result == -1) continue;
          if (vb.synthesis(op) == 0) vd.synthesis_blockin(vb);
          for (int samples; (samples = vd.synthesis_pcmout(pcmHolder, offsets)) > 0; ){
            float[][] pcm = pcmHolder[0];
            for (int j = 0; j < samples; j++){
              float sum = 0f;
              for (int ch = 0; ch < channels; ch++) sum += pcm[ch][offsets[ch] + j];
              out.add(sum / channels);
            }
            // Marks these samples as consumed, so the next pcmout returns new ones.
            vd.synthesis_read(samples);
          }
        }
        // Checked per page, so all packets of a page are decoded before stopping.
        if (og.eos() != 0 || out.tooLong()) eos = true;
      }
      if (!eos){
        index = oy.buffer(4096);
        bytes = in.read(oy.data, index, 4096);
        // Running out of data also ends decoding, even without an end-of-stream page.
        if (bytes <= 0) eos = true; else oy.wrote(bytes);
      }
    }
    os.clear();
    vb.clear();
    vd.clear();
    vi.clear();
    oy.clear();
    return out.finish();
  }

  /** Ресемплер в 48 кГц линейной интерполяцией: копит семплы и отдаёт их в 16 бит. */
  private static final class Pcm{

    private final int rate;         // родная частота файла
    /**
     * 44100 / 48000 = 0.91875 native samples per output sample. At 24 kHz the step is 0.5, giving
     * two outputs per input.
     */
    private final double step;      // шаг выходной сетки в родных семплах
    /**
     * 192000 floats is 4 s at 48 kHz. The buffer doubles when full.
     */
    private float[] buf = new float[192000];
    private int size;
    private double pos;             // позиция следующего выходного семпла в родных семплах
    private float prev;             // последний родной семпл, за него и цепляем
    private long inCount;           // сколько родных семплов уже прошло

    Pcm(int rate){
      this.rate = Math.max(1, rate);
      step = this.rate / (double) AudioDecode.RATE;
    }

    /** Один родной семпл моно - добавляем сколько надо 48-кГц выходных, между двумя - интерполяция. */
    void add(float sample){
      // Emits every output whose position falls between the previous input (inCount - 1) and this
      // one. At 24 kHz, input 1 emits pos 0.5 (the midpoint) and pos 1.0 (the sample itself).
      while (pos <= inCount){
        double t = pos - (inCount - 1);
        // The first input has no predecessor, so output 0 equals it. t is clamped against rounding
        // drift.
        float v = inCount == 0 ? sample : (float) (prev + (sample - prev) * Math.max(0, Math.min(1, t)));
        if (size == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
        buf[size++] = v;
        pos += step;
      }
      prev = sample;
      inCount++;
    }

    /** Набрали больше MAX_SECONDS на 48 кГц. */
    boolean tooLong(){
      return size > (long) AudioDecode.MAX_SECONDS * AudioDecode.RATE;
    }

    /** Режем до лимита, ограничиваем в [-1, 1] и переводим в 16 бит. */
    short[] finish() throws AudioException{
      if (size == 0) throw new AudioException("в файле нет звука");
      // Trims the overshoot, since tooLong is checked only after a whole frame or page.
      int n = (int) Math.min(size, (long) AudioDecode.MAX_SECONDS * AudioDecode.RATE);
      short[] out = new short[n];
      for (int i = 0; i < out.length; i++){
        // Vorbis floats can exceed 1. After clamping, -1 maps to -32767.
        float v = Math.max(-1f, Math.min(1f, buf[i]));
        out[i] = (short) Math.round(v * 32767f);
      }
      return out;
    }
  }
}
