package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in of the game's BufferBuilder: collects the vertices (x, y, u, v) of a draw. */
public class class_287 {
    private final List<float[]> vertices = new ArrayList<>();
    private float[] vertex;

    /** begin */
    public void method_1328(class_293.class_5596 drawMode, class_293 format) {
        // Ignores mode and format; the game's begin throws if already building.
        vertices.clear();
    }

    /** vertex, through the matrix */
    public class_287 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f position = matrix.transformPosition(new Vector3f(x, y, z));
        vertex = new float[] {position.x, position.y, 0, 0};
        return this;
    }

    /** texture */
    public class_287 method_22913(float u, float v) {
        vertex[2] = u;
        vertex[3] = v;
        return this;
    }

    /** next */
    public void method_1344() {
        vertices.add(vertex);
    }

    /** end */
    public List<float[]> method_1326() {
        List<float[]> built = List.copyOf(vertices);
        vertices.clear();
        return built;
    }
}
