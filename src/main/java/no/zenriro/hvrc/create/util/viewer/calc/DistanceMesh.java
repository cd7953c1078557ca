/*
 * Copies a vertex array and a triangle index array and precomputes a normal and an axis-aligned
 * box for each triangle. This lets loadCollisionTriangle fill a reused DistanceTriangle without
 * recomputing them. Vertices are packed as x, y, z, and each face is three vertex indices.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

public class DistanceMesh {
    public float[] vertices;
    private int[] faces;
    private float[] normals;
    public final float[] AABB;

    public DistanceMesh(float[] vertices, int[] faces) {
        this.vertices = new float[vertices.length];
        System.arraycopy(vertices, 0, this.vertices, 0, vertices.length);
        this.faces = new int[faces.length];
        System.arraycopy(faces, 0, this.faces, 0, faces.length);
        // Trailing indices that do not make a full triple are ignored; 7 indices give 2 triangles
        // and 12 box floats.
        AABB = new float[(faces.length / 3) * 6]; //AABB for every triangle
        normals = new float[(faces.length / 3) * 3]; //normal for every triangle
        DistanceTriangle t1 = new DistanceTriangle();
        for (int i = 0; i < faces.length / 3; i++) {
            int index1 = faces[(i) * 3 + 0];
            int index2 = faces[(i) * 3 + 1];
            int index3 = faces[(i) * 3 + 2];
            float x1 = vertices[index1 * 3 + 0];
            float y1 = vertices[index1 * 3 + 1];
            float z1 = vertices[index1 * 3 + 2];
            float x2 = vertices[index2 * 3 + 0];
            float y2 = vertices[index2 * 3 + 1];
            float z2 = vertices[index2 * 3 + 2];
            float x3 = vertices[index3 * 3 + 0];
            float y3 = vertices[index3 * 3 + 1];
            float z3 = vertices[index3 * 3 + 2];
            // t1 serves only as a scratch triangle for obtaining the normal.
            t1.set(x1, y1, z1, x2, y2, z2, x3, y3, z3);
            normals[(i) * 3 + 0] = t1.normal.x;
            normals[(i) * 3 + 1] = t1.normal.y;
            normals[(i) * 3 + 2] = t1.normal.z;
            AABB[(i) * 6 + 0] = Math.min(x1, Math.min(x2, x3));
            AABB[(i) * 6 + 1] = Math.min(y1, Math.min(y2, y3));
            AABB[(i) * 6 + 2] = Math.min(z1, Math.min(z2, z3));
            AABB[(i) * 6 + 3] = Math.max(x1, Math.max(x2, x3));
            AABB[(i) * 6 + 4] = Math.max(y1, Math.max(y2, y3));
            AABB[(i) * 6 + 5] = Math.max(z1, Math.max(z2, z3));
        }
    }

    public final void loadCollisionTriangle(int triangleID, DistanceTriangle dest) {
        // The box offset is six floats per triangle and the normal offset is three, which matches
        // the three-index stride into faces.
        int id = triangleID * 6;
        int triIndex = triangleID * 3;
        // Indices are multiplied by three because each vertex takes three floats; an index past
        // the vertex count throws ArrayIndexOutOfBoundsException.
        int aIndex = (faces[triIndex + 0]) * 3;
        int bIndex = (faces[triIndex + 1]) * 3;
        int cIndex = (faces[triIndex + 2]) * 3;
        dest.set(vertices[aIndex], vertices[aIndex + 1], vertices[aIndex + 2],
                vertices[bIndex], vertices[bIndex + 1], vertices[bIndex + 2],
                vertices[cIndex], vertices[cIndex + 1], vertices[cIndex + 2],
                normals[triIndex], normals[triIndex + 1], normals[triIndex + 2]);
        dest.aabb.set(AABB, id);
    }

    public int getFaceCount() {
        return faces.length / 3;
    }
}
