/*
 * Keeps a total, an admitted value and an entries object whose type depends on the constructor.
 * The three-argument form wraps a P2.i_2, the no-argument form holds a LinkedHashMap of counts per
 * OutcomeKind, and the XML form holds an ArrayList. recordOutcome, describeCounts and
 * formatTerminalAccounting serve the counting use, c and e forward to the wrapped object, and d
 * and f return admitted and total. A cast on entries only succeeds for the matching constructor.
 */
package app.vpn;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Counts outcomes by {@link OutcomeKind} for one cascade and formats the
 * terminal accounting line.
 */
public final class CascadeAccounting implements x.l0_2 {
    public int total;
    public int admitted;

    public final Object entries;

    public CascadeAccounting(int total, int admitted, x.y_2 clock) {
        this.total = total;
        this.admitted = admitted;
        this.entries = new P2.i_2(new x.D_2(total, admitted, clock));
    }

    public CascadeAccounting() {
        this.entries = new LinkedHashMap<>();
    }

    /* Reads the id and the constraint resource of a state entry from XML. */
    public CascadeAccounting(Context context, XmlResourceParser parser) {
        this.entries = new ArrayList<>();
        // -1 is the default handed to getResourceId, so admitted stays -1 when the attribute at
        // index 1 is absent.
        this.admitted = -1;
        TypedArray array = context.obtainStyledAttributes(Xml.asAttributeSet(parser), g1.q_2.g);
        int indexCount = array.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = array.getIndex(i);
            if (index == 0) {
                total = array.getResourceId(index, total);
            } else if (index == 1) {
                int resourceId = array.getResourceId(index, admitted);
                admitted = resourceId;
                String resourceTypeName = context.getResources().getResourceTypeName(resourceId);
                context.getResources().getResourceName(resourceId);
                // Only a layout resource is inflated; any other resource type just sets admitted.
                if ("layout".equals(resourceTypeName)) {
                    new g1.m_2().b((ConstraintLayout) LayoutInflater.from(context).inflate(resourceId, null));
                }
            }
        }
        // Returns the TypedArray to the framework's pool, so it must not be read after this.
        array.recycle();
    }

    @Override
    public x.q_2 c(long time, x.q_2 start, x.q_2 end, x.q_2 velocity) {
        return ((P2.i_2) entries).c(time, start, end, velocity);
    }

    @Override
    public int d() {
        return admitted;
    }

    @Override
    public x.q_2 e(long time, x.q_2 start, x.q_2 end, x.q_2 velocity) {
        return ((P2.i_2) entries).e(time, start, end, velocity);
    }

    @Override
    public int f() {
        return total;
    }

    /** Per-outcome counts over every {@link OutcomeKind}, space separated. Used as a log field. */
    public String describeCounts() {
        StringBuilder s = new StringBuilder();
        // The total and admitted fields come first, ahead of the per-kind text.
        s.append("total=").append(total).append(" admitted=").append(admitted).append(" ");
        s.append(V4.l_2.r0(OutcomeKind.values(), " ", new OutcomeLabelFunction(0, this), 30));
        return s.toString();
    }

    /**
     * Needs an instance from the no-argument constructor. A kind seen for the first time gets 1
     * and keeps its insertion position in the map, and the next call for it stores 2.
     */
    public void recordOutcome(OutcomeKind kind) {
        LinkedHashMap<OutcomeKind, Integer> m = (LinkedHashMap<OutcomeKind, Integer>) entries;
        Integer count = m.get(kind);
        int n = count != null ? count : 0;
        n = n + 1;
        m.put(kind, n);
    }

    /**
     * For generation 7, kind "close" and liveBeforeTeardown true, the line starts
     * "CASCADE_TERMINAL_ACCOUNTING generation=7 stage=close total=" and ends "
     * retained_dataplane=1".
     */
    public String formatTerminalAccounting(long generation, String kind, boolean liveBeforeTeardown) {
        return "CASCADE_TERMINAL_ACCOUNTING generation=" + generation + " stage=" + kind
                + " " + describeCounts()
                + " retained_dataplane=" + (liveBeforeTeardown ? 1 : 0);
    }
}
