/*
 * Formats amounts, numbers and dates for display, and parses typed amounts back into floats. A
 * singleton, created on first use, keeps one DecimalFormat built from the current business's
 * decimal digits and separators. getDecimalFormat rebuilds it whenever those params differ from
 * the cached ones, so formatCurrency, formatNumber and formatPlain follow changes to the business
 * settings. The default locale's currency format serves only getCurrencySymbol.
 */
package unnamed;

import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO.ParamType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Singleton to provide a single place for commonly used formatting of currency, numbers and dates.
 */
public final class ValueFormatter {
	private static ValueFormatter instance = null;

	private DecimalFormat decimalFormat;
	private NumberFormat currencyFormat;
	private NumberFormat numberFormat;
	/**
	 * Digits and separators of the cached decimalFormat: the constructor builds from these
	 * starting values, and getDecimalFormat compares the business params against them.
	 */
	private int decimalDigits = 2;
	private String decimalSeparator = ".";
	private String thousandsSeparator = ",";

	private ValueFormatter() {
      super();
      this.decimalFormat = createDecimalFormat(decimalDigits, decimalSeparator, thousandsSeparator);
      this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
      this.currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
   }

	public static DecimalFormat createDecimalFormat(int decimalDigits, String decimalSeparator, String thousandsSeparator) {
		// With 2 digits the pattern is "#,###,###,##0.00"; with 0 digits it is "#,###,###,##0",
		// with no decimal part.
		String pattern = "#,###,###,##0" + (decimalDigits > 0 ? "." + repeat("0", decimalDigits) : "");
		DecimalFormat df = new DecimalFormat(pattern);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Only the first character of each separator is used, and an empty separator makes charAt
		// throw.
		symbols.setDecimalSeparator(decimalSeparator.charAt(0));
		symbols.setGroupingSeparator(thousandsSeparator.charAt(0));
		df.setDecimalFormatSymbols(symbols);
		return df;
	}

   public static synchronized ValueFormatter getInstance() {
      if (null == instance) {
         instance = new ValueFormatter();
      }
      return instance;
   }
   
   private static String repeat(String s, int times) {
	   StringBuilder sb = new StringBuilder();
	   for (int i = 0; i < times; ++i) {
		   sb.append(s);
	   }
	   return sb.toString();
   }

	private DecimalFormat getDecimalFormat() {
		// The current business supplies the digit count, or the default business when there is
		// none; the long param is cast to int.
		int decimalDigits = (int) (BusinessManager.getCurrentBusiness() != null ? BusinessManager
				.getCurrentBusiness().getBusinessParams().getLongParam(ParamType.DECIMAL_DIGITS) : BusinessManager.getDefaultBusiness()
				.getBusinessParams().getLongParam(ParamType.DECIMAL_DIGITS));
		String ds = BusinessManager.getBusinessParam(ParamType.DECIMAL_SEPARATOR);
		String ts = BusinessManager.getBusinessParam(ParamType.THOUSANDS_SEPARATOR);
		// Any single difference in digits or either separator replaces the cached format, so the
		// fields stay in step with the format they describe.
		if (this.decimalFormat == null || decimalDigits != this.decimalDigits
				|| !ds.equals(this.decimalSeparator) || !ts.equals(this.thousandsSeparator)) {
			this.decimalDigits = decimalDigits;
			this.decimalSeparator = ds;
			this.thousandsSeparator = ts;
			this.decimalFormat = createDecimalFormat(decimalDigits, ds, ts);
		}
		return this.decimalFormat;
	}

	/**
	 * Parses a string that represents a number formatted according to the business params, and converts it
	 * to a <code>float</code>
	 */
	public static float parseAmount(String amountStr) throws Exception {
	   float amount;
	   // Order matters: thousands separators are dropped before the decimal separator becomes ".".
	   // With "." and ",", "€1.234,5" becomes "1234,5", then "1234.5", then 1234.5f after the
	   // symbol is removed. Text left empty gives 0; any other leftover makes parseFloat throw.
	   String unifDecimalAmountStr =
	         amountStr
	            .replace(BusinessManager.getBusinessParam(ParamType.THOUSANDS_SEPARATOR), "")
	            .replace(BusinessManager.getBusinessParam(ParamType.DECIMAL_SEPARATOR), ".")
	            .replace(BusinessManager.getCurrencySymbol(BusinessManager.getCurrentBusiness()), "");
	   if (unifDecimalAmountStr.length() == 0) {
	      amount = 0;
	   } else {
	      amount = Float.parseFloat(unifDecimalAmountStr);
	   }
	   return amount;
	}

	/**
	 * @return the currency symbol of the default locale
	 */
	public static String getCurrencySymbol() {
		// Formatting zero gives text such as "$0.00"; stripping zeros, dots, commas, control and
		// space characters leaves "$".
		String symbol = getInstance().currencyFormat.format(0);
		return symbol
		      .replace("0", "")
		      .replace(".", "")
		      .replace(",", "")
		      .replaceAll("[\\p{Cc}]", "")    // all control characters
		      .replaceAll("[\\p{javaSpaceChar}]", ""); // whitespace (not only ASCII)
	}

	/**
	 * @return the trimmed currency symbol of the current business
	 */
	public static String getCurrencyCode() {
	   String code = BusinessManager.getCurrencySymbol(BusinessManager.getCurrentBusiness());
	   code = code.trim();
		return code;
	}

   public static String formatCurrency(Object amount) {
      String res;
      if (amount == null) {
         res = "";
      } else {
         // The symbol is prefixed with no space between it and the number.
         res = BusinessManager.getCurrencySymbol(BusinessManager.getCurrentBusiness()) + getInstance().getDecimalFormat().format(amount);
      }
      return res;
   }

	public final String formatNumber(Object amount) {
		return this.getDecimalFormat().format(amount);
	}
	
	public final String formatPlain(Object amount) {
		// Called only to refresh the cached separators; the result has zero decimals, so 1234.56
		// prints as "1,235".
		getDecimalFormat();
		return createDecimalFormat(0, this.decimalSeparator, this.thousandsSeparator).format(amount);
	}

	public static <T extends IEntityWithKey> String entityToString(T object) {
		// Ids of zero or below, such as -1, show the "not assigned" text instead of the entity.
		if (object == null || object.getId() <= 0) {
			return AppInitializer.getApplication().getString(R.string.not_assigned);
		} else {
			return object.toString();
		}
	}

	/**
	 * @return the date format pattern from the system settings, or the default date format pattern of
	 *         the application context when none is set
	 */
	public static String getDateFormatPattern() {
		// When the system date format setting is unset or empty, the locale's short date pattern
		// for the app context is used.
		String pattern = Settings.System.getString(AppInitializer.getApplication().getContentResolver(), Settings.System.DATE_FORMAT);
		if (TextUtils.isEmpty(pattern)) {
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(
			      AppInitializer.getApplication().getApplicationContext());
			pattern = sdf.toPattern();
		}
		return pattern;
	}
}
