package com.garbevia.bestring.kds.queue;

import java.util.List;

/**
 * One line of an order: how many of what, with its modifiers.
 *
 * <p>Plain data, no Android imports, so it is testable off-device.</p>
 */
public class LineItem {

    /** The server's id for this line. */
    private final long orderItemId;
    private final int quantity;
    private final String name;
    /** The modifiers in the order the server sent them; kept as given. */
    private final List<String> modifiers;

    public LineItem(long orderItemId, int quantity, String name, List<String> modifiers) {
        this.orderItemId = orderItemId;
        this.quantity = quantity;
        this.name = name;
        this.modifiers = modifiers;
    }

    public long getOrderItemId() { return orderItemId; }

    public int getQuantity() { return quantity; }

    public String getName() { return name; }

    public List<String> getModifiers() { return modifiers; }
}
