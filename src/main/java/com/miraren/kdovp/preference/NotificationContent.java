/*
 * Collects the title, text, icons and images for one notification, then turns them into a
 * NotificationCompat style. The constructor decides once whether regional-language text will be
 * used, and the text setters read that flag. When it is set they take native titles, run Hindi or
 * Marathi text through AppUtils.convertLegacyFontChars, and enlarge it to 1.2 times. Images are
 * read from the Volley request cache; the big picture can also be fetched through MessageLoader on
 * a cache miss. Call build() after the setters, because it reads bigPicture, title and text as
 * they stand at that moment.
 */
package com.miraren.kdovp.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import androidx.core.app.NotificationCompat;

import com.android.volley.Cache;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.network.MessageLoader;

import java.util.ArrayList;

public class NotificationContent {
  private Context context;
  private Bitmap largeIcon;
  /**
   * Stays null unless setBigPicture decodes an image; null makes build() choose BigTextStyle
   * instead of BigPictureStyle.
   */
  private Bitmap bigPicture = null;
  private CharSequence title, bigText;
  private CharSequence text;
  private int smallIconRes;
  public int count;
  private ArrayList<CharSequence> titles;
  private boolean expanded;
  private String imageUrl;
  private NotificationCompat.Style style;
  /**
   * Fixed in the constructor by initRegionalFont, so a later language change has no effect on this
   * instance.
   */
  private boolean useRegionalFont;

  /**
   * VVPollApp.getInstance() must already be available, because initRegionalFont reads its language
   * and translations.
   */
  public NotificationContent(Context context) {
    this.context = context;
    title = "";
    text = "";
    // -1 marks "no custom icon", and getSmallIcon then picks a default drawable.
    smallIconRes = -1;
    largeIcon = null;
    count = 0;
    expanded = false;
    imageUrl = "";
    initRegionalFont();
    bigText = "";
  }

  /**
   * Covers the whole string with one RelativeSizeSpan; 1.2f shows it at 120% of normal size.
   * EXCLUSIVE_EXCLUSIVE means text inserted at either edge later is not enlarged.
   */
  private Spannable createSizedText(String text, float sizePercentage) {
    float size = (float) sizePercentage;
    Spannable sb = new SpannableString(text);
    sb.setSpan(new RelativeSizeSpan(size), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return sb;
  }

  private void setStyle(NotificationCompat.Style newStyle) {
    style = newStyle;
  }

  private void setTitle(CharSequence customTitle) {
    title = customTitle;
  }

  /**
   * Looks only in the Volley cache under imageUrl and never goes to the network. The cached bytes
   * are decoded down toward the requested size; any failure or miss falls back to the launcher
   * icon.
   */
  private void loadLargeIcon(int icon_width, int icon_height) {
    Bitmap bitmap = null;
    try {
      // fetch cached image
      if (imageUrl.length() > 0) {
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(imageUrl);
        // A null entry means the URL is not cached, so bitmap stays null and the default icon is
        // used.
        if (entry != null) {
          bitmap = BitmapUtils.decodeSampledBitmapFromBytes(Bitmap.Config.ARGB_8888,
              entry.data, icon_width, icon_height);
        }
      }
    } catch (Exception e) {
      // ignored; the default icon is used
    }
    // set default icon
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }
    // set the icon
    setLargeIcon(bitmap);
  }

  private void setText(CharSequence contentText) {
    text = contentText;
  }

  /**
   * Returns true only when the app language is not "ENG", the device lists at least one system
   * font, and one of those font names matches the script of the text's first character.
   */
  private boolean hasFontFor(String text) {
    boolean supportedFont = false;
    /* English */
    if (VVPollApp.getInstance().getLanguage().equals("ENG"))
      return supportedFont;
    /* Other languages */
    ArrayList<String> systemFonts = AppUtils.listSystemFonts();
    // No fonts listed or empty text always yields false, so the caller falls back to English text.
    if ((systemFonts.size() == 0) || (text.length() == 0))
      return supportedFont;
    // Only the first character decides the script; for example a Gujarati first letter gives type
    // 2 and searches for Gujarati font names.
    char c = text.charAt(0);
    int unicodeType = AppUtils.getFontTypeForCharacter(c);
    switch (unicodeType) {
      case 1: // Devanagari
        supportedFont = false;
        for (String f : systemFonts) {
          if (f.toLowerCase().contains("samsungdevanagari")
              || f.toLowerCase().contains("droidsanshindi")
                || f.toLowerCase().contains("notosansdevanagari") || f.toLowerCase().contains("droidsansdevanagari")
              || f.toLowerCase().contains("devanagari") || f.toLowerCase().contains("hindi")) {
            supportedFont = true; // Devanagari
            break;
          }
        }
        break;

      case 2: // Gujarati
        supportedFont = false;
        for (String f : systemFonts) {
          if (f.toLowerCase().contains("samsunggujarathi")
              || f.toLowerCase().contains("droidsansgujarati")
                || f.toLowerCase().contains("notosansgujarati") || f.toLowerCase().contains("gujarathi")
              || f.toLowerCase().contains("gujarati") || f.toLowerCase().contains("gujrati")) {
            supportedFont = true; // Gujarati
            break;
          }
        }
        break;

      case 6: // Kannada
        supportedFont = false;
        for (String f : systemFonts) {
          if (f.toLowerCase().contains("SamsungKannada")
              || f.toLowerCase().contains("notosanskannada")
              || f.toLowerCase().contains("kannada")) {
            supportedFont = true; // Kannada
            break;
          }
        }
        break;
    }

    // Script types other than 1, 2 and 6 skip every case and return false.
    return supportedFont;
  }

  private Bitmap getLargeIcon() {
    return largeIcon;
  }

  private Bitmap getBigPicture() {
    return bigPicture;
  }

  private boolean isHindiOrMarathi() {
    return (VVPollApp.getInstance().getLanguage().equalsIgnoreCase("HIN")
        || VVPollApp.getInstance().getLanguage().equalsIgnoreCase("MAR"));
  }

  private void initRegionalFont() {
    useRegionalFont = hasFontFor(
        VVPollApp.getInstance().translate(context.getResources().getString(R.string.app_domain_name)));
  }

  private boolean isRegionalFont() {
    return useRegionalFont;
  }

  /**
   * Loads lazily only when no large icon is set yet, so the size passed on the first call wins and
   * later sizes are ignored.
   */
  public Bitmap getLargeIconSized(int icon_width, int icon_height) {
    if (this.getLargeIcon() == null) {
      loadLargeIcon(icon_width, icon_height);
    }
    return getLargeIcon();
  }

  /**
   * Rebuilds the style on each call, so setters called after build() need another build() to take
   * effect.
   */
  public NotificationCompat.Style build() {
    // update style
    if (getBigPicture() != null) {
      setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getBigPicture()));
    } else {
      setStyle(new NotificationCompat.BigTextStyle()
          .setBigContentTitle(getTitle2())
          .bigText(getText()));
    }
    return style;
  }

  public void setSmallIcon(int customIcon) {
    smallIconRes = customIcon;
  }

  public void setLargeIcon(Bitmap customIcon) {
    largeIcon = customIcon;
  }

  /**
   * A cache hit is decoded toward 512x256; a miss fetches through MessageLoader using a tag built
   * from this class's simple name.
   */
  public void setBigPicture(String picSrc) {
    Bitmap bitmap = null;
    try {
      if (picSrc != null && picSrc.length() > 0) {
        // fetch cached image
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(picSrc);
        if (entry != null) {
          bitmap = BitmapUtils.decodeSampledBitmapFromBytes(Bitmap.Config.ARGB_8888,
              entry.data, 512, 256);
        } else {
          bitmap = new MessageLoader().fetchBitmap(picSrc,
              this.getClass().getSimpleName() + " Request Notification BigStyle Image ",
              true);
        }
      }
    } catch (Exception e) {
      // ignored; no big picture is shown
    }
    // Assigned even on failure or an empty source, so a failed call clears any earlier big
    // picture.
    bigPicture = bitmap;
  }

  /**
   * With a regional font, the title is set to the translated app name and the text to the enlarged
   * local string. Otherwise only the English text is set.
   */
  public void setTitleAndText(String eng, String loc) {
    if (isRegionalFont()) {
      /* Hindi and Marathi: convert legacy font characters */
      if (isHindiOrMarathi())
        loc = AppUtils.convertLegacyFontChars(loc);
      setText(createSizedText(loc, 1.2f));
      setTitle(createSizedText(
          VVPollApp.getInstance().translate(context.getResources().getString(R.string.app_name)),
          1.2f));
    } else {
      // The title is left as it was, which is empty unless set earlier, so getTitle2 then falls
      // back to the app name.
      setText((CharSequence) eng);
    }
  }

  /**
   * Every element must be a Messages object, because each one is cast; any other type throws
   * ClassCastException.
   */
  public void setTitles(ArrayList<?> messages) {
    titles = new ArrayList<CharSequence>();
    // Caps the list at five, so 8 messages give 5 titles and 3 messages give 3.
    int end = messages.size() > 5 ? 5 : messages.size();
    if (isRegionalFont()) {
      for (int i = 0; i < end; i++) {
        // get Title
        String nativeMessage = ((Messages) messages.get(i)).NativeTitle;
        if (isHindiOrMarathi())
          nativeMessage = AppUtils.convertLegacyFontChars(nativeMessage);
        // set language font
        titles.add(createSizedText(nativeMessage, 1.2f));
      }
    } else {
      for (int i = 0; i < end; i++) {
        // get Title
        String eng = ((Messages) messages.get(i)).getTitle();
        titles.add(eng);
      }
    }
  }

  public void setExpanded(boolean mode) {
    expanded = mode;
  }

  public CharSequence getTitle2() {
    // An empty title falls back to the untranslated app_name string.
    return title.length() != 0 ? title : context.getResources().getString(R.string.app_name);
  }

  /**
   * Translates each decimal character on its own, so 42 becomes translate("4") + translate("2"). A
   * negative number also passes "-" through translate.
   */
  public String toLocalDigits(int counter) {
    String toStr = Integer.toString(counter);
    String output = "";
    for (int k = 0; k < toStr.length(); k++) {
      output += VVPollApp.getInstance().translate(String.valueOf(toStr.charAt(k)));
    }
    return output;
  }

  public void setImageUrl(String custom_url) {
    imageUrl = custom_url;
  }

  public CharSequence getText() {
    return text;
  }

  public void setBigText(String bigText) {
    // Regional text is translated and then enlarged; English text is stored unchanged.
    this.bigText = isRegionalFont() ? createSizedText(VVPollApp.getInstance().translate(bigText), 1.2f) : bigText;
  }

  public int getSmallIcon() {
    // Without a custom icon, Lollipop and later get the silhouette drawable and older versions get
    // the launcher icon.
    if (smallIconRes != -1)
      return smallIconRes;
    else
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
          ? R.drawable.ic_notif_silhouette
          : R.drawable.ic_launcher;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public CharSequence getBigText() {
    return bigText;
  }

  public ArrayList<CharSequence> getTitles() {
    return titles;
  }
}
