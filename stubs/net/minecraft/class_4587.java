package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

/** Stand-in of the game's MatrixStack. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f()));
    }

    /** push */
    public void method_22903() {
        // Copies only a position matrix; the game's entries also carry a normal matrix.
        stack.push(new class_4665(new Matrix4f(stack.peek().method_23761())));
    }

    /** pop */
    public void method_22909() {
        stack.pop();
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        stack.peek().method_23761().translate(x, y, z);
    }

    /** peek */
    public class_4665 method_23760() {
        return stack.peek();
    }

    /** Entry: its position matrix. */
    public record class_4665(Matrix4f method_23761) {
    }
}
