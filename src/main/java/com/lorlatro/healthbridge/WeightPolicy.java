/*
 * Chooses one weight reading from a list. choose drops unusable candidates and keeps the best
 * survivor according to compare. compare ranks readings by local calendar day in the given zone,
 * then by manual confirmation, then by exact instant.
 */
package com.lorlatro.healthbridge;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

public final class WeightPolicy {
    private WeightPolicy() {}

    /** Picks the latest plausible weight, preferring manually confirmed readings on the same local day. */
    public static Candidate choose(List<Candidate> candidates, ZoneId zone) {
        Candidate selected = null;
        for (Candidate candidate : candidates) {
            // Only readings with a time and a finite mass in (0, 500] kg are kept, so a null or
            // empty list yields null.
            if (candidate == null || candidate.measuredAt == null
                    || !Double.isFinite(candidate.kg) || candidate.kg <= 0.0 || candidate.kg > 500.0) {
                continue;
            }
            // Using >= 0 means that on a full tie, the later candidate in the list replaces the
            // earlier one.
            if (selected == null || compare(candidate, selected, zone) >= 0) selected = candidate;
        }
        return selected;
    }

    private static int compare(Candidate left, Candidate right, ZoneId zone) {
        // The day boundary depends on zone, so two instants can share a day in one zone but not in
        // another.
        LocalDate leftDay = left.measuredAt.atZone(zone).toLocalDate();
        LocalDate rightDay = right.measuredAt.atZone(zone).toLocalDate();
        int byDay = leftDay.compareTo(rightDay);
        if (byDay != 0) return byDay;
        // For example, a manual reading at 08:00 beats an automatic one at 20:00 on the same day,
        // but an automatic reading on the next day beats both.
        int byManual = Boolean.compare(left.confirmedManual, right.confirmedManual);
        if (byManual != 0) return byManual;
        return left.measuredAt.compareTo(right.measuredAt);
    }

    public static final class Candidate {
        public final double kg;
        public final Instant measuredAt;
        public final boolean confirmedManual;

        public Candidate(double kg, Instant measuredAt, boolean confirmedManual) {
            this.kg = kg;
            this.measuredAt = measuredAt;
            this.confirmedManual = confirmedManual;
        }
    }
}
