package crc.usertripskit.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import crc.apikit.CrcLogger;
import crc.usertripskit.R;
import crc.usertripskit.UserTripViewHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provide the full Navigation instructions for a whole {@link UserTrip}.
 */
public class TripDirections implements Parcelable{

    /**
     * Bundle keys used by both writeToParcel and the Parcel constructor, so both sides must use
     * the same names.
     */
    private static final String TRIP_INSTRUCTIONS_KEY = "instructions";
    private static final String TRIP_WARNINGS_KEY = "warnings";
    private static final String TRIP_COPYRIGHTS_KEY = "copyrights";
    private static final String LOG_TAG = "TripDirections";

    /**
     * Lets Android rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Creator<TripDirections> CREATOR = new Creator<TripDirections>() {
        @Override
        public TripDirections createFromParcel(@NotNull Parcel in) {
            return new TripDirections(in);
        }

        @Override
        public TripDirections[] newArray(int size) {
            return new TripDirections[size];
        }
    };


    /**
     * Taken from the trip at construction. When non-null, it is escaped into its own paragraph
     * near the end of the page.
     */
    @Nullable
    private final String m_copyrights;
    @Nullable
    private final ArrayList<String> m_warnings;
    /**
     * Result of the build. It stays null when the travel mode is unrecognized or the trip has no
     * legs, because the builders return before assigning it.
     */
    @Nullable
    private String m_fullInstructions;

    /**
     * Create the full instructions based on the {@link UserTrip}.
     *
     * @param userTrip The Trip to derive instructions from.
     * @param context The context used to load strings and icons.
     */
    public TripDirections(@NotNull UserTrip userTrip, @NotNull Context context) {
        this.m_copyrights = userTrip.getCopyrights();
        this.m_warnings = userTrip.getWarnings();
        buildInstructions(userTrip, context);
    }

    /**
     * @return The HTML formatted instructions for the full {@link UserTrip}.
     */
    @Nullable
    public String getFullInstructions() {
        return m_fullInstructions;
    }

    /**
     * Restores the stored HTML directly instead of rebuilding it, so no Context or UserTrip is
     * needed. The keys match writeToParcel.
     */
    private TripDirections(@NotNull Parcel in) {
        Bundle data = in.readBundle(TripDirections.class.getClassLoader());
        m_fullInstructions = data.getString(TRIP_INSTRUCTIONS_KEY);
        m_warnings = data.getStringArrayList(TRIP_WARNINGS_KEY);
        m_copyrights = data.getString(TRIP_COPYRIGHTS_KEY);
    }
    /**
     * Matches the mode string exactly and case-sensitively. Driving, bicycling and walking share
     * one builder and differ only in the verb shown in the heading, e.g. "Walk 1.2 km, 15 mins".
     * Any other mode is only logged, which leaves m_fullInstructions null.
     */
    private void buildInstructions(@NotNull UserTrip userTrip, @NotNull Context context) {
        if (userTrip.getTravelMode().equals("DRIVING")) {
            buildDirectionsForUserTrip(userTrip, "Drive", context);
        } else if (userTrip.getTravelMode().equals("TRANSIT")) {
            buildTransitInstructions(userTrip, context);
        }else if (userTrip.getTravelMode().equals("BICYCLING")) {
            buildDirectionsForUserTrip(userTrip, "Bicycle", context);
        } else if (userTrip.getTravelMode().equals("WALKING")) {
            buildDirectionsForUserTrip(userTrip, "Walk", context);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Unknown travel mode "+userTrip.getTravelMode());
        }
    }


    /**
     * The transit layout takes its times heading from the first leg only. Each leg then lists its
     * steps, and transit steps are shown as a departure line, a board-and-ride block and an exit
     * line.
     */
    private void buildTransitInstructions(@NotNull UserTrip trip, @NotNull Context context) {
        String instructions = buildHeader();
        ArrayList<TripLeg> tripLegs = trip.getTripLegs();
        if (tripLegs == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Asking for transit instructions on a trip with no trip legs!");
            return;
        }
        // Requires at least one leg, since the list is only checked for null.
        TripLeg firstLeg = trip.getTripLegs().get(0);
        String timesHeader = (firstLeg.getDepartureTime()!=null)?firstLeg.getDepartureTime():"";
        // Missing times become empty strings, and every piece is HTML-escaped. For example,
        // departure "8:05am", arrival "9:10am" and duration "1 hour 5 mins" give "8:05am - 9:10am
        // (1 hour 5 mins)".
        String tripTimes = "<h1>"+StringEscapeUtils.escapeHtml4(timesHeader)+" - "+StringEscapeUtils.escapeHtml4(firstLeg.getArrivalTime()!=null?firstLeg.getArrivalTime():"")+" ("+StringEscapeUtils.escapeHtml4(firstLeg.getDurationString()!=null?firstLeg.getDurationString():"")+")</h1>";
        instructions += tripTimes;
        // Waypoint icons are numbered from 0 for leg starts; the destination later uses the leg
        // count as its index.
        int legIndex = 0;
        for (TripLeg currentLeg : tripLegs) {
            String shortAddress = StringEscapeUtils.escapeHtml4(UserTripViewHelper.shortAddress(currentLeg.getStartWayPoint().getAddress()));
            // A reference comparison with the first element picks the depart label for the first
            // leg and continue-on for every later leg.
            String departLabel = (currentLeg == tripLegs.get(0))?context.getResources().getString(R.string.your511_directions_depart):context.getResources().getString(R.string.your511_directions_continue_on);
            instructions += "<h2>"+ waypointAsHtml(legIndex++, false, context) +" "+departLabel+" "+shortAddress+"</h2>";
            if (currentLeg.getTripSteps()!=null) {
                for (TripStep currentStep: currentLeg.getTripSteps()) {
                    TransitDetails currentTransit = currentStep.getTransitDetails();
                    // A step without transit details is shown as one italic list item holding the
                    // step's own instruction text.
                    if (currentTransit==null) {
                        // Step without transit details
                        String stepString = "<ul style=\"list-style-type:none\"><li><i>" + currentStep.getInstructions() + "</i></font></li></ul>";
                        instructions += stepString;
                    } else {
                        // Transit step
                        // Line 1
                        instructions += "<p><font color=#608FB5><b>" + StringEscapeUtils.escapeHtml4(currentTransit.getDepartureTime())+" "+StringEscapeUtils.escapeHtml4(currentTransit.getDepartureStop()) + "</b></font></p>";
                        // Line 2
                        String lineName = " ";
                        // The blank default keeps the spacing when there is no short name. With
                        // short name "22" it becomes "(22) ", and the same text is reused in the
                        // exit line.
                        if (currentTransit.getShortName().length()>0) {
                            lineName = "("+StringEscapeUtils.escapeHtml4(currentTransit.getShortName())+") ";
                        }
                        String board = "<ul style=\"list-style-type:none\"><li>"+context.getResources().getString(R.string.your511_directions_board)+" ";
                        board += StringEscapeUtils.escapeHtml4(currentTransit.getVehicleType())+" ";
                        board += StringEscapeUtils.escapeHtml4(currentTransit.getLongName()) + lineName;
                        board += context.getResources().getString(R.string.your511_directions_towards) + " ";
                        board += StringEscapeUtils.escapeHtml4(currentTransit.getHeadSign()) + "</font></li></ul>";
                        // Grey line showing the step duration and the stop count.
                        String stepStopCount = "<ul style=\"list-style-type:none\"><li><p><font color=#767676>"+StringEscapeUtils.escapeHtml4(currentStep.getLocalizedDuration())+" (";
                        // The int cast truncates the double stop count, so 5.0 prints as "5"
                        // rather than "5.0".
                        stepStopCount += (int) currentTransit.getNumberOfStops() + " ";
                        stepStopCount += context.getResources().getString(R.string.your511_directions_stops);
                        stepStopCount += ")</font></p></li></ul>";
                        instructions += board+" "+stepStopCount;
                        // Line 3
                        String exit = "<font color=#608FB5><b>"+StringEscapeUtils.escapeHtml4(currentTransit.getArrivalTime())+" ";
                        exit += context.getResources().getString(R.string.your511_directions_exit) + " ";
                        exit += lineName;
                        exit += context.getResources().getString(R.string.your511_directions_at)+" ";
                        exit += StringEscapeUtils.escapeHtml4(currentTransit.getArrivalStop())+"</b></font>";
                        instructions += exit;
                    }
                }
            }
        }
        // The arrival line uses the last leg's end waypoint, and its destination icon's index
        // equals the leg count. With three legs, the starts use icons 0, 1 and 2, and the
        // destination uses 3.
        TripLeg lastTripLeg = trip.getTripLegs().get(trip.getTripLegs().size()-1);
        Waypoint endWaypoint = lastTripLeg.getEndWayPoint();
        String arrive = context.getResources().getString(R.string.your511_directions_arrive);
        String endAddress = StringEscapeUtils.escapeHtml4(UserTripViewHelper.shortAddress(endWaypoint.getAddress()));
        instructions += "<h2>"+waypointAsHtml(trip.getTripLegs().size(), true, context)+" "+arrive+" "+endAddress+"</h2>";
        // If we have Warnings or Copyrights, add them at the end of the instructions
        instructions += copyrightsAndWarnings();
        instructions += buildFooter();
        m_fullInstructions = instructions;
    }

    /**
     * The non-transit layout starts with a heading of the mode verb, total distance and duration.
     * Each leg's steps follow as numbered list items, with duration and distance beneath each one.
     */
    private void buildDirectionsForUserTrip(@NotNull UserTrip trip, @NotNull String mode, @NotNull Context context) {
        String instructions = buildHeader();
        String heading = "<h1>"+mode+" "+StringEscapeUtils.escapeHtml4(trip.getLocalizedDistance())+", "+ StringEscapeUtils.escapeHtml4(trip.getLocalizedDuration())+"</h1>";
        instructions += heading;
        int legNo = 0;
        // Numbering runs across legs, since each leg's list starts at the running count. For
        // example, a first leg with 3 steps is numbered 1 to 3 and leaves stepCount at 4, so the
        // second leg's list starts at 4.
        int stepCount = 1;
        if (trip.getTripLegs() == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Trying to build directions for a User Trip with no trip legs");
            return;
        }
        while (legNo<trip.getTripLegs().size()) {
            TripLeg tripLeg = trip.getTripLegs().get(legNo);
            String shortAddress = StringEscapeUtils.escapeHtml4(UserTripViewHelper.shortAddress(tripLeg.getStartWayPoint().getAddress()));
            // Only the first leg gets the depart label; later legs show just their start address
            // after the icon.
            String departLabel = (legNo==0)?context.getResources().getString(R.string.your511_directions_depart):"";
            instructions += "<h2>"+ waypointAsHtml(legNo, false, context) +" "+departLabel+" "+shortAddress+"</h2>";
            instructions += "<font size=3 color=#608FB5><ol START=\""+stepCount+"\">";
            if (tripLeg.getTripSteps()!=null) {
                for (TripStep currentStep: tripLeg.getTripSteps()) {
                    stepCount++;
                    String stepString = "<li><span style=\"color:black\">"+currentStep.getInstructions()+"</span></li>";
                    instructions += stepString+"<p><font color=#787878>"+StringEscapeUtils.escapeHtml4(currentStep.getLocalizedDuration())+" "+StringEscapeUtils.escapeHtml4(currentStep.getLocalizedDistance())+"</font></p>";
                }
                instructions += "</ol></font>";
            }
            legNo++;
        }
        TripLeg lastTripLeg = trip.getTripLegs().get(trip.getTripLegs().size()-1);
        Waypoint endWaypoint = lastTripLeg.getEndWayPoint();
        String arrive = context.getResources().getString(R.string.your511_directions_arrive);
        String endAddress = StringEscapeUtils.escapeHtml4(UserTripViewHelper.shortAddress(endWaypoint.getAddress()));
        instructions += "<h2>"+waypointAsHtml(trip.getTripLegs().size(), true, context)+" "+arrive+" "+endAddress+"</h2>";
        // If we have Warnings or Copyrights, add them at the end of the instructions
        instructions += copyrightsAndWarnings();
        // Add the closing tags
        instructions += buildFooter();
        m_fullInstructions = instructions;
    }

    @NotNull
    private String waypointAsHtml(int index, boolean isDestination, @NotNull Context context) {
        // Encodes the waypoint icon as PNG, where the quality argument of 100 has no effect
        // because PNG is lossless. The image is inlined as a base64 data URI, so the page needs no
        // external image files.
        Bitmap icon = UserTripViewHelper.getWaypointIconForPosition(index, isDestination, context);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return "<img class=\"markerImage\" src=\"data:image/png;base64,"+encoded+"\"/>";
    }

    @NotNull
    private String copyrightsAndWarnings() {
        String content = "";
        // Add the copyrights if there are
        if (m_copyrights!=null) {
            content += "<p>" + StringEscapeUtils.escapeHtml4(m_copyrights) + "</p>";
        }
        // Add the warnings if there are
        if ((m_warnings!=null)&&(m_warnings.size()>0)) {
            for (String warning: m_warnings) {
                content += "<p>" + StringEscapeUtils.escapeHtml4(warning) + "</p>";
            }
        }
        return content;
    }

    /**
     * @see Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        Bundle data = new Bundle(3);
        data.putString(TRIP_INSTRUCTIONS_KEY, m_fullInstructions);
        data.putStringArrayList(TRIP_WARNINGS_KEY, m_warnings);
        data.putString(TRIP_COPYRIGHTS_KEY, m_copyrights);
        parcel.writeBundle(data);
    }

    @NotNull
    private String buildFooter() {
        // Closes the body and html elements opened by buildHeader.
        return "</body></html>";
    }

    @NotNull
    private String buildHeader() {
        // The inline stylesheet fixes the font sizes and turns off WebKit text autoscaling. Its
        // markerImage class sizes the embedded waypoint icons to 18 by 29 pixels.
        return "<!DOCTYPE html><html><head><meta http-equiv=\"Content-type\" " +
                "content=\"text/html; charset=utf-8\"><style type=\"text/css\"> " +
                "* {font-family: \"Arial\";font-size: 15px;}" +
                "html,body { -webkit-text-size-adjust: none; /* Never autoresize text */}" +
                "p { margin-top : 0; } " +
                "h1,h2 { font-size:15px;} " +
                "p { font-size:12px;} " +
                "ol { margin-left:0; } " +
                ".markerImage{height:29px;width:18px;}" +
                "</style></head><body>";
    }

}
