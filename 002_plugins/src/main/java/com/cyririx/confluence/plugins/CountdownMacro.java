/*
 * Implements a Confluence block macro with no body that renders a countdown to a date given as a
 * macro parameter. Before reading any parameter, it checks that the stored plugin key matches the
 * expected key, and renders an "unlicensed" template if not. The date string is then screened for
 * characters that HTML encoding would change, parsed with a pattern chosen by its length, and
 * turned into year, month, week, day and hour differences from now. These values, together with
 * unit visibility flags, pixel widths, size class and image file derived from the format, size and
 * style parameters, are put into the Velocity context for the main template. A parse failure falls
 * back to an error template carrying a localized message.
 */
package com.cyririx.confluence.plugins;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountdownMacro implements Macro {

  private static final Logger LOG = LoggerFactory.getLogger("com.akeles.plugins.countdown.CountdownMacro");

  private static final String MACRO_TEMPLATE = "/templates/countdown-macro.vm";
  private static final String ERROR_TEMPLATE = "/templates/countdown-macro-error.vm";
  private static final String UNLICENSED_TEMPLATE = "/templates/unlicensed.vm";

  /**
   * Context key under which every error path hands its localized message to the error template.
   */
  private static final String ERROR_MESSAGE_KEY = "errorMessage";

  private static final String TITLE_PARAM = "title";
  private static final String COUNTDOWN_DATE_PARAM = "countdowndate";
  private static final String CENTERED_PARAM = "centered";
  private static final String FORMAT_PARAM = "format";
  private static final String SIZE_PARAM = "size";
  private static final String STYLE_PARAM = "style";

  private final ConfluenceWebResourceManager webResourceManager;
  private final I18nResolver i18nResolver;
  private final PluginSettingsFactory pluginSettingsFactory;
  private final VelocityHelperService velocityHelperService;

  public CountdownMacro(@ComponentImport ConfluenceWebResourceManager webResourceManager,
                        @ComponentImport I18nResolver resolver,
                        @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                        @ComponentImport VelocityHelperService velocityHelperService) {

    this.webResourceManager = webResourceManager;
    this.i18nResolver = resolver;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.velocityHelperService = velocityHelperService;
  }

  @Override
  public BodyType getBodyType() {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }

  @Override
  public String execute(@NotNull Map<String, String> parameters, String body,
                        @NotNull ConversionContext conversionContext) {

    // Created before the license check so the unlicensed and error templates also receive the
    // default context.
    final Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

    if (!isLicenseValid()) {
      LOG.debug("License is invalid");
      return velocityHelperService.getRenderedTemplate(UNLICENSED_TEMPLATE, velocityContext);
    }

    String countdownDate = parameters.get(COUNTDOWN_DATE_PARAM);

    LOG.debug("Countdown date ["+countdownDate+"]");

    if(countdownDate == null) {
      LOG.debug("Countdown date is null");
      velocityContext.put(ERROR_MESSAGE_KEY, i18nResolver.getText("com.cyririx.confluence.plugins.countdown.error.date"));
      return velocityHelperService.getRenderedTemplate(ERROR_TEMPLATE, velocityContext);
    }

    // A value that HTML encoding rewrites, for example one containing an ampersand or angle
    // bracket, will not equal its encoded form and is rejected before parsing.
    String encodedDate = HtmlUtil.htmlEncode(countdownDate);

    if(!countdownDate.equalsIgnoreCase(encodedDate)) {
      LOG.debug("Countdown date contains invalid characters, ["+countdownDate+"] != ["+encodedDate+"]");
      velocityContext.put(ERROR_MESSAGE_KEY, i18nResolver.getText("com.cyririx.confluence.plugins.countdown.error.invalidChars"));
      return velocityHelperService.getRenderedTemplate(ERROR_TEMPLATE, velocityContext);
    }

    try {

      // When the conversion has no entity, contentUrlPath is simply absent from the context.
      ContentEntityObject page = conversionContext.getEntity();

      if (page != null) {
        velocityContext.put("contentUrlPath", page.getUrlPath());
      }

      // ParseException from parseDate surfaces here before any web resources are required. The raw
      // date is then passed as the argument to the format error message.
      populateContext(parameters, velocityContext, countdownDate);

      // include our javascript, css and images
      webResourceManager.requireResourcesForContext("akeles.countdown.resource.context");

      return velocityHelperService.getRenderedTemplate(MACRO_TEMPLATE, velocityContext);
    }
    catch (ParseException ex) {
      velocityContext.put(ERROR_MESSAGE_KEY, i18nResolver.getText("com.cyririx.confluence.plugins.countdown.error.format", countdownDate));
      return velocityHelperService.getRenderedTemplate(ERROR_TEMPLATE, velocityContext);
    }

  }

  private void populateContext(Map<String, String> parameters,
                               @NotNull Map<String, Object> velocityContext,
                               String countdownDate) throws ParseException {

    Calendar cal = new GregorianCalendar();
    // Uses the JVM default time zone. buildTargetDate reads the fields back from this calendar, so
    // the date is interpreted in that zone.
    cal.setTime(parseDate(countdownDate));

    DateTime now = new DateTime();

    DateTime countdownTime = buildTargetDate(countdownDate, cal);

    // determine number of years, months, weeks, days and hours between now and specified date.
    int years = Years.yearsBetween(now, countdownTime).getYears();
    // Each unit is a whole count over the full interval, not a remainder. Roughly 400 days ahead
    // gives years 1, months 13, weeks 57 and days 400, which is why adjustDays later corrects the
    // day count.
    int months = Months.monthsBetween(now, countdownTime).getMonths();
    int weeks = Weeks.weeksBetween(now, countdownTime).getWeeks();
    int days = Days.daysBetween(now, countdownTime).getDays();
    int hours = Hours.hoursBetween(now, countdownTime).getHours();

    // Days alone is not enough, because it is 0 for targets on either side of now within 24 hours.
    // The isBeforeNow check separates a target earlier today from one later today.
    boolean showCountDownHasPassed = (days <= 0 && countdownTime.isBeforeNow());

    velocityContext.put("isPastDate", showCountDownHasPassed);
    velocityContext.put("countdownDate", countdownTime.toString());

    LOG.debug("Countdown from ["+now+"] to ["+countdownTime+"]");

    String format = getDisplayFormat(parameters);
    // The first colon-separated segment names the largest unit. The default format gives "days",
    // so none of the year, month or week adjustments apply.
    String longest = format.split(":")[0];

    boolean yearFormat = longest.contains("years");
    boolean monthFormat = longest.contains("months");
    boolean weekFormat = longest.contains("weeks");
    boolean dayFormat = longest.contains("days");
    boolean hourFormat = longest.contains("hours");

    // if there are a lot of hours, want to display differently
    velocityContext.put("isExceedMaxHours", hours > 9999 && hourFormat);
    velocityContext.put("displayFormat", format);

    velocityContext.put("yearFormat", yearFormat);
    velocityContext.put("monthFormat", monthFormat);
    velocityContext.put("weekFormat", weekFormat);
    velocityContext.put("dayFormat", dayFormat);
    velocityContext.put("hourFormat", hourFormat);

    // Called after the flags are computed because it subtracts only for the largest unit named in
    // the first segment.
    days = adjustDays(years, months, weeks, days, yearFormat, monthFormat, weekFormat);

    // Is true only when no title parameter is supplied at all. Any value, even an empty one, turns
    // the title and the width calculation off.
    boolean showTitle = (parameters.get(TITLE_PARAM) == null);

    // hide units that are unspecified
    boolean hideYears = !format.contains("years");
    boolean hideMonths = !format.contains("months");
    boolean hideWeeks = !format.contains("weeks");
    boolean hideDays = !format.contains("days");
    boolean hideHours = !format.contains("hours");
    boolean hideMinutes = !format.contains("mins");
    boolean hideSeconds = !format.contains("secs");

    // Computed before the width block because every width lookup depends on the size class.
    String size = getSizeClass(parameters);

    // compute the width of the component. if title feature off, no width calc needed.
    if(showTitle) {
      if(!hideYears) {
        velocityContext.put("yearsWidth", getUnitWidth(years, size));
      }

      if(!hideMonths) {
        velocityContext.put("monthsWidth", getUnitWidth(months, size));
      }

      if(!hideWeeks) {
        velocityContext.put("weeksWidth", getUnitWidth(weeks, size));
      }

      if(!hideDays) {
        velocityContext.put("daysWidth", getUnitWidth(days, size));
      }

      if(!hideHours) {
        // Unlike the other units, hours width depends on whether days are shown, since hours only
        // grow past two digits when days are hidden.
        velocityContext.put("hoursWidth", getHoursWidth(hours, size, hideDays));
      }
    }

    velocityContext.put("size", size);
    velocityContext.put("filename", getImageFile(parameters));

    velocityContext.put("hideYears", hideYears);
    velocityContext.put("hideMonths", hideMonths);
    velocityContext.put("hideWeeks", hideWeeks);
    velocityContext.put("hideDays", hideDays);
    velocityContext.put("hideHours", hideHours);
    velocityContext.put("hideMinutes", hideMinutes);
    velocityContext.put("hideSeconds", hideSeconds);

    velocityContext.put("showTitle", showTitle);
    velocityContext.put("isCenterAlign", parameters.get(CENTERED_PARAM) != null);

    // Relies on the default Velocity context exposing the current request under "req". Without it,
    // the result is false.
    velocityContext.put("isMobileAppRequest", isMobileAppRequest(velocityContext));
  }

  /**
   * Adjusts days left till event. Only adjusts if the year or month or week display is enabled,
   * subtracting the days covered by the largest displayed unit (365, 30 or 7 days per unit).
   */
  private static int adjustDays(int years, int months, int weeks, int days, boolean yearFormat, boolean monthFormat, boolean weekFormat) {

    int numDays = days;

    // Only the largest displayed unit is subtracted. With years 1, days 400 and yearFormat, the
    // result is 400 - 365 = 35. A month or week format would not reduce the count further.
    if (yearFormat) {
      numDays -= years * 365;
    } else if (monthFormat) {
      numDays -= months * 30;
    } else if (weekFormat) {
      numDays -= weeks * 7;
    }

    return numDays;
  }

  @NotNull
  private static DateTime buildTargetDate(String countdownDate, Calendar cal) {
    // Calendar months are zero-based while Joda months are one-based, hence the +1. Date-only
    // inputs count down to midnight at the start of that day.
    DateTime countdownTime = new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
        0, 0, 0, 0);

    // date strings of length 14 or 20 include a time of day
    int len = countdownDate.length();

    // Seconds and milliseconds are always zeroed. For a 20-character zoned value, the calendar
    // holds the instant converted to the default zone, so the hour and minute read here keep the
    // same instant.
    if ( len == 14 || len == 20) {
      countdownTime = new DateTime(cal.get(Calendar.YEAR),
          cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
          cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
          0, 0);
    }

    return countdownTime;
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private boolean isLicenseValid() {

    // Reads the same settings entry that the configuration resource writes. A missing key counts
    // as unlicensed.
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    String key = (String) settings.get(CountdownConfigResource.Config.class.getName() + ".key");

    if (key != null) {
      return key.equalsIgnoreCase(CountdownConfigResource.LICENSE_KEY);
    }

    return false;
  }

  private boolean isMobileAppRequest(@NotNull Map<String, Object> velocityContext) {

    Object obj = velocityContext.get("req");

    if (obj instanceof HttpServletRequest) {
      HttpServletRequest req = (HttpServletRequest) obj;
      // The header must be exactly the lowercase string "true". Any other value, or its absence,
      // counts as a normal request.
      String isMobileAppRequest = req.getHeader("mobile-app-request");
      return "true".equals(isMobileAppRequest);
    }

    return false;
  }

  /**
   * Matching is case-insensitive. A missing value or "Medium" gives "md", "Extra Small" gives
   * "xs", "Small" gives "sm", and every other value, such as "Large" or an unrecognised word,
   * gives "lg".
   */
  public String getSizeClass(@NotNull Map<String, String> parameters) {
    String size = parameters.get(SIZE_PARAM);

    if (size != null && !size.equalsIgnoreCase("Medium")) {
      if(size.equalsIgnoreCase("Extra Small")) {
        size = "xs";
      }
      else if(size.equalsIgnoreCase("Small")) {
        size = "sm";
      }
      else {
        size = "lg";
      }
    }
    else {
      size = "md";
    }

    return size;
  }

  public String getImageFile(@NotNull Map<String, String> parameters) {
    // Matching is case-insensitive, so "WHITE" selects the inverted digit image.
    String image = parameters.get(STYLE_PARAM);

    // default style is digits, unknown styles fall back to circle
    if (image != null && !image.equalsIgnoreCase("digits")) {
      if (image.equalsIgnoreCase("white")) {
        image = "digits_inverted.png";
      }
      else if (image.equalsIgnoreCase("digital")) {
        image = "digits2.png";
      }
      else {
        image = "circle";
      }
    }
    else {
      image = "digits.png";
    }

    return image;
  }

  @NotNull
  private String getDisplayFormat(@NotNull Map<String, String> parameters) {

    String displayFormat = parameters.get(FORMAT_PARAM);

    if(displayFormat == null) {
      // With the default format, minutes and seconds are shown and years, months and weeks are
      // hidden.
      displayFormat = "days:hours:mins:secs";
    }
    return displayFormat;
  }

  private Date parseDate(@NotNull String date) throws ParseException {

    int len = date.length();

    // Any length other than 8, 10 or 14 uses this zoned pattern, so values of unexpected length
    // fail parsing rather than matching a shorter pattern. A 14-character value is the
    // two-digit-year pattern with hour and minute.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm X");

    if (len == 8) {
      sdf = new SimpleDateFormat("dd-MM-yy");
    } else if (len == 10) {
      sdf = new SimpleDateFormat("dd-MM-yyyy");
    } else if (len == 14) {
      sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
    }

    // strict mode, don't want day 40 to roll into the next month or month 14 to be accepted.
    sdf.setLenient(false);

    return sdf.parse(date);
  }

  private int getUnitWidth(int unit, String size) {

    // Values up to 99 give 0, 100 to 999 give the small width, and anything above 999 gives the
    // large width. For example, 150 days at size "md" gives 108.
    int width = 0;

    if (unit > 999) {
      width = getLargeWidth(size);
    } else if (unit > 99) {
      width = getSmallWidth(size);
    }

    return width;
  }

  private int getHoursWidth(int hours, String size, boolean hideDays) {

    // have to handle if hours display enabled but days not. width calc must account for this situation
    int width = 0;
    int hourThreshold = 999;

    // Widths apply only when days are hidden, otherwise the result is always 0. The second
    // threshold is 999/10 = 99 by integer division, so with days hidden, 120 hours at size "sm"
    // gives 72.
    if (hours > hourThreshold && hideDays) {
      width = getLargeWidth(size);
    } else if (hours > hourThreshold/10 && hideDays) {
      width = getSmallWidth(size);
    }

    return width;
  }

  private int getLargeWidth(@NotNull String size) {

    int width;

    // The default branch serves "lg", the only other class getSizeClass produces.
    switch (size) {
      case "md":
        width = 144;
        break;
      case "sm":
        width = 96;
        break;
      case "xs":
        width = 64;
        break;
      default:
        width = 212;
        break;
    }

    return width;
  }

  private int getSmallWidth(@NotNull String size) {

    int width;

    // Each small width is three quarters of the large width for the same size class, for example
    // 108 versus 144 at "md".
    switch (size) {
      case "md":
        width = 108;
        break;
      case "sm":
        width = 72;
        break;
      case "xs":
        width = 48;
        break;
      default:
        width = 159;
        break;
    }

    return width;
  }

}
