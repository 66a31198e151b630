package in.calsatro.enmeds.enmeds;

// Countries for MobileValidate's spinner; codes line up with names, without the '+'.
public class CountryData {

    public static final String[] countryNames = {"India", "Bangladesh", "Nepal", "Sri Lanka",
            "United Arab Emirates", "United Kingdom", "United States"};

    public static final String[] countryAreaCodes = {"91", "880", "977", "94", "971", "44", "1"};
}
