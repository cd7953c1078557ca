/*
 * Serializes single Java3D scene graph objects to a DataOutput and reads them back from a
 * DataInput, using the Controller machinery from the Java3D scene graph IO utilities instead of a
 * random-access file. Each writeSceneGraphObject call emits one self-contained record: the
 * object's state, then the node components it references, then the symbol table.
 * readSceneGraphObject consumes the same three parts in the same order, so records must be read
 * back in the order they were written. An instance is built for one direction only. The vecmath
 * helpers write fixed-size fields and read them back in identical order.
 */
package no.zenriro.hvrc.utils.j3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DanglingReferenceException;
import org.jogamp.java3d.SceneGraphObject;
import org.jogamp.java3d.utils.scenegraph.io.retained.Controller;
import org.jogamp.java3d.utils.scenegraph.io.retained.SymbolTable;
import org.jogamp.java3d.utils.scenegraph.io.retained.SymbolTableData;
import org.jogamp.java3d.utils.scenegraph.io.state.org.jogamp.java3d.SceneGraphObjectState;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;

public class J3DStream extends Controller {

	/**
	 * Source for readSceneGraphObject; it stays null when the instance was built for writing, just
	 * as objOut stays null when it was built for reading.
	 */
	private DataInput objIn;
	private DataOutput objOut;

	/**
	 * Both constructors take the version from outputFileVersion, so a reader works with the same
	 * format version that a writer uses.
	 */
	public J3DStream(DataInput in) {
		objIn = in;
		currentFileVersion = outputFileVersion;
		symbolTable = new SymbolTable(this);
	}

	public J3DStream(DataOutput out) {
		objOut = out;
		currentFileVersion = outputFileVersion;
		symbolTable = new SymbolTable(this);
	}

	public void writeSceneGraphObject(SceneGraphObject node) throws IOException {
		SymbolTableData sd = symbolTable.getSymbol(node);
		// A node without a symbol gets a fresh one. The branchGraphID of -1 marks it as outside
		// any branch graph until setBranchGraphRoot assigns graph 0.
		if (sd == null) {
			sd = symbolTable.createSymbol(node);
			sd.branchGraphID = -1;
		}
		symbolTable.setBranchGraphRoot(sd, 0);
		// The frame collects node components that are referenced while the state is written, so
		// writeNodeComponents can emit them right afterwards; the frame is closed only after that.
		symbolTable.startUnsavedNodeComponentFrame();
		SceneGraphObjectState nodeState = createState(node, sd);
		writeObject(objOut, nodeState);
		writeNodeComponents(objOut);
		symbolTable.endUnsavedNodeComponentFrame();
		// If the written graph still depends on symbols outside this record, a
		// DanglingReferenceException is thrown before the table is written. Otherwise unshared
		// symbols are dropped so the next record starts from a smaller table.
		if (symbolTable.branchGraphHasDependencies(sd.branchGraphID))
			throw new DanglingReferenceException();
		else
			symbolTable.clearUnshared();
		symbolTable.writeTable(objOut);
	}

	public SceneGraphObject readSceneGraphObject() throws IOException {
		// Mirrors the write order of object state, node components, then symbol table. buildGraph
		// runs last because it needs the symbols restored by readTable.
		SceneGraphObjectState nodeState = readObject(objIn);
		readNodeComponents(objIn);
		symbolTable.readTable(objIn, true);
		symbolTable.setBranchGraphRoot(nodeState.getSymbol(), 0);
		nodeState.buildGraph();
		return nodeState.getNode();
	}

	@Override
	public void writeBranchGraph(BranchGroup node, Serializable userData) throws IOException {
		writeSceneGraphObject(node);
	}

	@Override
	protected void readBranchGraphs(int[] symbols) throws IOException {
		// Only the length of symbols is used. One record is read per entry and the returned nodes
		// are discarded.
		for (int i = 0; i < symbols.length; i++)
			readSceneGraphObject();
	}

	public void loadNodeComponent(SymbolTableData sd) throws IOException {
		// Always throws, so any Controller path that requests a single node component by symbol
		// fails with an IOException.
		throw new IOException("Unable to load individual NodeComponents from Stream");
	}

	@Override
	public void close() throws IOException {
		// Delegates to Controller.reset. The wrapped DataInput or DataOutput is not closed here,
		// since neither interface declares close.
		super.reset();

	}

	@Override
	public long getFilePointer() {
		// A stream has no position to report, so this is always 0.
		return 0;
	}

	/**
	 * Writes 16 bytes: x, y, z, then angle as floats. readAxisAngle4f expects exactly this order.
	 */
	public void writeAxisAngle4f(DataOutput output, AxisAngle4f v) throws IOException {
		output.writeFloat(v.x);
		output.writeFloat(v.y);
		output.writeFloat(v.z);
		output.writeFloat(v.angle);
	}

	public AxisAngle4f readAxisAngle4f(DataInput input) throws IOException {
		AxisAngle4f objAxisAngle4f = new AxisAngle4f();
		objAxisAngle4f.x = input.readFloat();
		objAxisAngle4f.y = input.readFloat();
		objAxisAngle4f.z = input.readFloat();
		objAxisAngle4f.angle = input.readFloat();
		return objAxisAngle4f;
	}

	public void writeAxisAngle4d(DataOutput output, AxisAngle4d v) throws IOException {
		output.writeDouble(v.x);
		output.writeDouble(v.y);
		output.writeDouble(v.z);
		output.writeDouble(v.angle);
	}

	public AxisAngle4d readAxisAngle4d(DataInput input) throws IOException {
		AxisAngle4d objAxisAngle4d = new AxisAngle4d();
		objAxisAngle4d.x = input.readDouble();
		objAxisAngle4d.y = input.readDouble();
		objAxisAngle4d.z = input.readDouble();
		objAxisAngle4d.angle = input.readDouble();
		return objAxisAngle4d;
	}

	public void writeTuple2f(DataOutput output, Tuple2f v) throws IOException {
		output.writeFloat(v.x);
		output.writeFloat(v.y);
	}

	public void writeTuple2d(DataOutput output, Tuple2d v) throws IOException {
		output.writeDouble(v.x);
		output.writeDouble(v.y);
	}

	/**
	 * Row-major order: all four columns of row 0 come first, for 16 floats or 64 bytes.
	 * readMatrix4f fills the elements in the same i, j order.
	 */
	public void writeMatrix4f(DataOutput output, Matrix4f v) throws IOException {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				output.writeFloat(v.getElement(i, j));
			}
		}
	}

	public Matrix4f readMatrix4f(DataInput input) throws IOException {
		Matrix4f objMatrix4f = new Matrix4f();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				objMatrix4f.setElement(i, j, input.readFloat());
			}
		}
		return objMatrix4f;
	}

	/**
	 * Nine floats (36 bytes), written row by row. writeMatrix3d uses the same layout with nine
	 * doubles, 72 bytes.
	 */
	public void writeMatrix3f(DataOutput output, Matrix3f v) throws IOException {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				output.writeFloat(v.getElement(i, j));
			}
		}
	}

	public Matrix3f readMatrix3f(DataInput input) throws IOException {
		Matrix3f objMatrix3f = new Matrix3f();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				objMatrix3f.setElement(i, j, input.readFloat());
			}
		}
		return objMatrix3f;
	}

	public void writeMatrix3d(DataOutput output, Matrix3d v) throws IOException {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				output.writeDouble(v.getElement(i, j));
			}
		}
	}

	public Matrix3d readMatrix3d(DataInput input) throws IOException {
		Matrix3d objMatrix3f = new Matrix3d();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				objMatrix3f.setElement(i, j, input.readDouble());
			}
		}
		return objMatrix3f;
	}

	/**
	 * Fills the caller's tuple in place and returns it, whereas the matrix and axis-angle readers
	 * allocate new objects.
	 */
	public Tuple2f readTuple2f(DataInput input, Tuple2f v) throws IOException {
		v.x = input.readFloat();
		v.y = input.readFloat();
		return v;
	}

	public Tuple2d readTuple2d(DataInput input, Tuple2d v) throws IOException {
		v.x = input.readDouble();
		v.y = input.readDouble();
		return v;
	}

	/**
	 * Round-trip demo: two Appearances are written as two consecutive records into one byte
	 * buffer. A second instance then reads them back in the same order, and the originals and
	 * copies are printed for comparison.
	 */
	public static void main(String[] args) {
		try {
			// write
			ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(bufferOutput);
			J3DStream j3dstream = new J3DStream(dataOutput);
			Appearance app1 = new Appearance();
			app1.setName("app1");
			app1.setColoringAttributes(new ColoringAttributes(1f, 1f, 0f, ColoringAttributes.NICEST));
			j3dstream.writeSceneGraphObject(app1);
			Appearance app2 = new Appearance();
			app2.setName("app2");
			app2.setColoringAttributes(new ColoringAttributes(0f, 0f, 1f, ColoringAttributes.FASTEST));
			j3dstream.writeSceneGraphObject(app2);
			// read
			ByteArrayInputStream bufferInput = new ByteArrayInputStream(bufferOutput.toByteArray());
			DataInputStream dataInput = new DataInputStream(bufferInput);
			J3DStream j3dstream2 = new J3DStream(dataInput);
			// The first read yields the copy of app1 because records come back in write order.
			Appearance app1a = (Appearance) j3dstream2.readSceneGraphObject();
			Appearance app2a = (Appearance) j3dstream2.readSceneGraphObject();
			// report
			byte[] data = bufferOutput.toByteArray();
			// Prints the total byte size of both records.
			System.out.println(data.length);
			System.out.println(app1);
			System.out.println(app2);

			System.out.println(app1a);
			System.out.println(app1a.getColoringAttributes());
			System.out.println(app2a);
			System.out.println(app2a.getColoringAttributes());

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
