/*
 * Saves a list of logic scripts (graphs of logic nodes joined by links) to XML and loads it back,
 * as a property type that also supplies its editor. On write, each node is dispatched by its
 * runtime class to a per-kind writer; every writer builds on defaultToXml, which registers the
 * node with XMLOut to get its id. Links are then written as pairs of node ids and pin indexes. On
 * read, per-kind readers rebuild the nodes, and some wait for a referenced object to resolve
 * through an XMLIn callback. A NodeList counts the filled slots, and a post-processing step
 * registered with XMLIn hands the nodes and rebuilt links to the consumers once every slot is set.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.node.And;
import no.zenriro.hvrc.vreng.logic.node.ArithmeticOperator;
import no.zenriro.hvrc.vreng.logic.node.BooleanNode;
import no.zenriro.hvrc.vreng.logic.node.Branch;
import no.zenriro.hvrc.vreng.logic.node.Clone;
import no.zenriro.hvrc.vreng.logic.node.ComponentMethod;
import no.zenriro.hvrc.vreng.logic.node.Delay;
import no.zenriro.hvrc.vreng.logic.node.Destroy;
import no.zenriro.hvrc.vreng.logic.node.ExternalProperty;
import no.zenriro.hvrc.vreng.logic.node.ForEach;
import no.zenriro.hvrc.vreng.logic.node.GetComponent;
import no.zenriro.hvrc.vreng.logic.node.Not;
import no.zenriro.hvrc.vreng.logic.node.NumberNode;
import no.zenriro.hvrc.vreng.logic.node.Or;
import no.zenriro.hvrc.vreng.logic.node.PropertyNode;
import no.zenriro.hvrc.vreng.logic.node.RelationalOperator;
import no.zenriro.hvrc.vreng.logic.node.SetNumber;
import no.zenriro.hvrc.vreng.logic.node.SimulationObjectNode;
import no.zenriro.hvrc.vreng.logic.node.StaticMethod;
import no.zenriro.hvrc.vreng.logic.node.StringNode;
import no.zenriro.hvrc.vreng.logic.node.Tick;
import no.zenriro.hvrc.vreng.logic.node.Tuple3Splitter;
import no.zenriro.hvrc.vreng.logic.node.Types;
import no.zenriro.hvrc.vreng.logic.node.WorldNode;
import no.zenriro.hvrc.vreng.logic.node.WorldTransform;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;

/**
 * Serializer for LogicUIList values; getType reports this class itself, not LogicUIList.
 */
public class LogicUIListType extends PropertyType {
	@Override
	public Class getType() {
		return LogicUIListType.class;
	}

	@Override
	public XMLElement writeObject( Object obj, XMLOut out ) {
		// If obj is not a LogicUIList, the element stays empty and has no currentIndex child, so
		// readObject fails on it and falls back to an empty LogicUIList.
		XMLElement result = XMLElement.create( "logicList", "" );

		// Save a index into the saved list of what logic script was active.
		// The index index = -1 (no active script) could be used to signal no active scripts on reload
		if (obj instanceof LogicUIList){
			LogicUIList logicUIList = ( LogicUIList ) obj;
			// indexOf gives the position of the active script: with three scripts and the second
			// active, the text is "1"; a null or unlisted current gives "-1".
			result.createChild( "currentIndex", "" + logicUIList.list.indexOf( logicUIList.current ) );
			for (LogicUI logicUI :logicUIList.list){
				// Each script becomes a "logic" element, with its name child appended after the
				// nodes and links children; readObject looks up that element name and the name
				// child.
				XMLElement XMLLogicUI = nodesAndLinksToXml( out,logicUI.logic.nodes );
				XMLLogicUI.createChild( "name", logicUI.toString() );

				result.children.add( XMLLogicUI );
			}
		}
		return result;
	}

	/**
	 * Nodes must all be written before the links, because each link refers to its nodes by the ids
	 * that defaultToXml obtained from out.addObject while writing them.
	 */
	public static XMLElement nodesAndLinksToXml( XMLOut out, List<LogicNode> nodes ){
		XMLElement xmlPad = XMLElement.create( "logic" );
		// Collecting links in a set means that a link returned by more than one node, such as from
		// both of its ends, is written once.
		Set<Link> links = new HashSet<>();
		XMLElement xmlNodes = xmlPad.createChild( "nodes" );
		// Only the first matching instanceof branch runs, so if one node class extends another,
		// the subclass must be tested first or it would be saved under the parent's tag.
		for ( LogicNode node : nodes ){
			XMLElement xmlNode = null;
			if ( node instanceof PropertyNode ) {
				xmlNode = propertyNodeToXml( out, (PropertyNode) node );
			} else if ( node instanceof ComponentMethod ) {
				xmlNode = componentMethodToXml( out, (ComponentMethod) node );
			} else if ( node instanceof And ) {
				xmlNode = defaultToXml( out, node, "and" );
			} else if ( node instanceof Or ) {
				xmlNode = defaultToXml( out, node, "or" );
			} else if ( node instanceof Not ) {
				xmlNode = defaultToXml( out, node, "not" );
			} else if ( node instanceof RelationalOperator ) {
				xmlNode = relationalOperatorToXml( out, (RelationalOperator) node );
			} else if ( node instanceof ArithmeticOperator ){
				xmlNode = arithmeticOperatorToXml( out, (ArithmeticOperator) node );
			} else if ( node instanceof BooleanNode ) {
				xmlNode = booleanToXml( out, (BooleanNode) node );
			} else if ( node instanceof Branch ) {
				xmlNode = defaultToXml( out, node, "branch" );
			} else if ( node instanceof StaticMethod ){
				xmlNode = staticMethodToXml( out, (StaticMethod) node );
			} else if ( node instanceof NumberNode ) {
				xmlNode = numberToXml( out, (NumberNode) node );
			} else if ( node instanceof StringNode ) {
				xmlNode = stringToXml( out, (StringNode) node );
			} else if ( node instanceof Tuple3Splitter ) {
				xmlNode = defaultToXml( out, node, "tuple3Splitter" );
			} else if ( node instanceof Tick ) {
				xmlNode = defaultToXml( out, node, "tick" );
			} else if ( node instanceof Delay ) {
				xmlNode = delayToXml( out, (Delay) node );
			} else if ( node instanceof SetNumber ) {
				xmlNode = defaultToXml( out, node, "setNumber" );
			} else if ( node instanceof SimulationObjectNode ) {
				xmlNode = simulationObjectToXml( out, (SimulationObjectNode) node );
			} else if ( node instanceof WorldNode ) {
				xmlNode = defaultToXml( out, node, "world" );
			} else if ( node instanceof Clone ) {
				xmlNode = defaultToXml( out, node, "clone" );
			} else if ( node instanceof Destroy ) {
				xmlNode = defaultToXml( out, node, "destroy" );
			} else if ( node instanceof WorldTransform ) {
				xmlNode = defaultToXml( out, node, "worldTransform" );
			} else if ( node instanceof ForEach ) {
				xmlNode = defaultToXml( out, node, "listIterator" );
			} else if ( node instanceof ExternalProperty ) {
				xmlNode = externalPropertyToXml( out, (ExternalProperty) node );
			} else if ( node instanceof GetComponent ) {
				xmlNode = getComponentToXml( out, (GetComponent) node );
			}


			// A node of a kind not listed above is logged and left out of the saved nodes.
			if ( xmlNode != null )
				xmlNodes.children.add( xmlNode );
			else
				System.err.println( "ccccccccccc Failed to write node to xml " + node );

			// Links are gathered even from nodes that could not be written.
			links.addAll( node.getAllLinks() );
		}
		XMLElement xmlLinks = xmlPad.createChild( "links" );
		// Each link is stored by node ids plus pin positions rather than by object, so the reader
		// can rebuild it from ids it has registered.
		for ( Link link : links ) {
			OutputPin outputPin = link.getOutputPin();
			InputPin inputPin = link.getInputPin();

			XMLElement xmlLink = xmlLinks.createChild( "link" );
			xmlLink.addAttribute( "inputNodeId", "" + out.getId( inputPin.getLogicNode() ) );
			// Pin indexes are positions in the node's pin lists, so these lists must come out in
			// the same order when the node is rebuilt on load.
			xmlLink.addAttribute( "inputPinIdx", "" + inputPin.getLogicNode().getInputPins().indexOf( inputPin ) );
			xmlLink.addAttribute( "outputNodeId", "" + out.getId( outputPin.getLogicNode() ) );
			xmlLink.addAttribute( "outputPinIdx", "" + outputPin.getLogicNode().getOutputPins().indexOf( outputPin ) );
		}

		return xmlPad;
	}

	@Override
	public void readObject( XMLElement element, XMLIn inputStream, XMLIn.ParsedObjectConsumer valueConsumer ) throws ParseException {
		// Any failure while reading the outer structure is caught below, and an empty LogicUIList
		// is passed on instead.
		try{
			LogicUIList logicUIList = new LogicUIList();

			// The double cast through a raw List converts the returned list to List<XMLElement>
			// without a compile error.
			for ( XMLElement rootXmlLogicElement : (List<XMLElement>) (List) element.getChildrenWithName( "logic" ) ){

				XMLElement xmlElement = rootXmlLogicElement.getFirstChildWithName( "name" );
				// A script saved without a name child gets "Default name".
				LogicUI logicUI = new LogicUI( xmlElement != null ? xmlElement.text : "Default name" );
				logicUIList.list.add( logicUI );

				// The consumers fill logicUI only later, when XMLIn runs the post-processing step
				// that readNodesAndLinks registers.
				readNodesAndLinks( inputStream, rootXmlLogicElement, node -> {logicUI.addNode( node );}, link -> {logicUI.addLink( link );} );

			}
			// A missing currentIndex child throws here and lands in the catch; an index past the
			// end of the list also throws, from list.get.
			int idx = Integer.parseInt ( element.getFirstChildWithName( "currentIndex" ).text );
			// A negative index, as written for "no active script", leaves current unset.
			if (idx >=0){
				logicUIList.current = logicUIList.list.get( idx );
			}

			// The list is handed on right away, before its scripts' nodes and links have been
			// added by post-processing.
			valueConsumer.accept(logicUIList);
		} catch ( Exception e ){
			System.err.println( getClass().getSimpleName() + " failed to parse " + element);
			e.printStackTrace();
			valueConsumer.accept( new LogicUIList() );
		}

	}
	/**
	 * Builds one script's nodes in saved order and registers a post-processing step that adds the
	 * nodes and then the links through the two consumers. Errors thrown inside that step are not
	 * caught by this method or by readObject.
	 */
	public static void readNodesAndLinks(XMLIn inputStream, XMLElement element, Consumer<LogicNode> nodeConsumer, Consumer<Link> linkConsumer) throws ParseException{
		List<XMLElement> xmlNodeList = element.getFirstChildWithName( "nodes" ).children;

		// Each of the xmlNodeList.size() slots must be set exactly once for isAllSet to become
		// true and the post-processing to go ahead.
		NodeList resultNodeList = new NodeList( xmlNodeList.size() );

		for ( int i = 0; i < xmlNodeList.size(); i++ ){
			// The lambdas below need an effectively final copy of the loop counter, because i
			// changes on every pass.
			final int index = i;
			XMLElement xmlNode = xmlNodeList.get( i );
			// A node that fails to parse is left out like an unsupported one, so the rest of the script is kept.
			try {
				if ( "propertyLogicNode".equals( xmlNode.name ) ) {
					// Property, component-method and simulation-object nodes fill their slot in a
					// callback, which can run after this loop has finished, once the object they
					// refer to is resolved.
					propertyNodeFromXml( xmlNode, inputStream, na -> resultNodeList.set( index, (LogicNode) na ) );
				} else if ( "componentMethod".equals( xmlNode.name ) ) {
					componentMethodFromXml( xmlNode, inputStream, na -> resultNodeList.set( index, (ComponentMethod) na ) );
				} else if ( "and".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, And.class ) );
				} else if ( "or".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Or.class ) );
				} else if ( "not".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Not.class ) );
				} else if ( "relationalOperator".equals( xmlNode.name ) ) {
					resultNodeList.set( index, relationalOperatorFromXml( xmlNode, inputStream ) );
				} else if ( "arithmeticOperator".equals( xmlNode.name ) ){
					resultNodeList.set( index, arithmeticOperatorFromXml( xmlNode, inputStream ) );
				} else if ( "boolean".equals( xmlNode.name ) ) {
					resultNodeList.set( index, booleanFromXml( xmlNode, inputStream ) );
				} else if ( "primitiveTypes".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Types.class ) );
				} else if ( "branch".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Branch.class ) );
				} else if ( "staticMethod".equals( xmlNode.name ) ) {
					resultNodeList.set( index, staticMethodFromXml( xmlNode, inputStream ) );
				} else if ( "number".equals( xmlNode.name ) ) {
					resultNodeList.set( index, numberFromXml( xmlNode, inputStream ) );
				} else if ( "string".equals( xmlNode.name ) ) {
					resultNodeList.set( index, stringFromXml( xmlNode, inputStream ) );
				} else if ( "tuple3Splitter".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Tuple3Splitter.class ) );
				} else if ( "tick".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Tick.class ) );
				} else if ( "delay".equals( xmlNode.name ) ) {
					resultNodeList.set( index, delayFromXml( xmlNode, inputStream ) );
				} else if ( "setNumber".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, SetNumber.class ) );
				} else if ( "simulationObject".equals( xmlNode.name ) ) {
					simulationObjectFromXml( xmlNode, inputStream, na -> resultNodeList.set( index, (LogicNode) na ) );
				} else if ( "world".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, WorldNode.class ) );
				} else if ( "clone".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Clone.class ) );
				} else if ( "destroy".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, Destroy.class ) );
				} else if ( "worldTransform".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, WorldTransform.class ) );
				} else if ( "listIterator".equals( xmlNode.name ) ) {
					resultNodeList.set( index, defaultFromXml( xmlNode, inputStream, ForEach.class ) );
				} else if ( "externalProperty".equals( xmlNode.name ) ) {
					resultNodeList.set( index, externalPropertyFromXml( xmlNode, inputStream ) );
				} else if ( "getComponent".equals( xmlNode.name ) ) {
					resultNodeList.set( index, getComponentFromXml( xmlNode, inputStream ) );
				} else {
					System.err.println( "parser do not suppoert logic node " + xmlNode.name );
					// Setting an unsupported node's slot to null still counts it, so the
					// post-processing is not held back by a node that will never arrive.
					resultNodeList.set( i, null );
				}
			} catch ( Exception e ) {
				System.err.println( "failed to parse logic node " + xmlNode.name );
				e.printStackTrace();
				// A node registered before the failure must not take links either.
				inputStream.addReference( xmlNode.attributeValue( "id" ), null );
				resultNodeList.set( i, null );
			}
		}
		// Runs once every node has been resolved; returning false asks to be called again later.
		inputStream.addPostProcessing( ( ) -> {
			// Returning false leaves the step queued while callback-built nodes are still
			// outstanding.
			if ( !resultNodeList.isAllSet ) return false;

			// Null slots, from unknown, failed or unresolved nodes, are skipped, so the nodes that
			// did load reach the consumer in their saved order.
			for ( LogicNode logicNode : resultNodeList.nodes ){
				if ( logicNode != null )
					nodeConsumer.accept( logicNode );
			}

			for ( XMLElement xmlLink : (List<XMLElement>) (List) element.getFirstChildWithName( "links" ).children ){
				String inputNodeId = xmlLink.attributeValue( "inputNodeId" );
				int inputPinIdx = Integer.parseInt( xmlLink.attributeValue( "inputPinIdx" ) );
				String outputNodeId = xmlLink.attributeValue( "outputNodeId" );
				int outputPinIdx = Integer.parseInt( xmlLink.attributeValue( "outputPinIdx" ) );

				// Nodes are found by the ids their readers registered with addReference, not by
				// slot position.
				LogicNode inputLogicNode = (LogicNode) inputStream.get( inputNodeId );
				LogicNode outputLogicNode = (LogicNode) inputStream.get( outputNodeId );
				// A link whose node failed to load, so that its id has no reference or a null one,
				// is dropped without error.
				if ( inputLogicNode != null && outputLogicNode != null ) {
					// A pin index beyond the rebuilt node's pin list throws here, inside the
					// post-processing step.
					InputPin inputPin = inputLogicNode.getInputPins().get( inputPinIdx );
					OutputPin outputPin = outputLogicNode.getOutputPins().get( outputPinIdx );

					Link link = new Link( outputPin, inputPin );

					linkConsumer.accept( link );

				}
			}
			return true;
		} );

	}



	/**
	 * With no value, this instance is returned; otherwise a new LogicUIListType is created.
	 */
	public PropertyType fromValue( Object obj ) {
		return obj == null ? this : new LogicUIListType();
	}

	@Override
	public PropertyEditor createEditor( PropertyEditorListener listener,
	                                    Object obj, Property prop ) {
		// The editor comes from GetEditor for the given value and is wrapped with the property in
		// a CustomApplicationEditor.
		return new CustomApplicationEditor( GetEditor.get( obj ), prop );
	}




	/**
	 * Saves the component by its XMLOut id and the property by name, so that on load the property
	 * is looked up again on the restored component.
	 */
	private static XMLElement propertyNodeToXml( XMLOut out, PropertyNode node ) {
		XMLElement xmlNode = defaultToXml( out, node, "propertyLogicNode" );
		XMLElement xmlProperty = xmlNode.createChild( "property" );
		xmlProperty.createChild( "objectId", "" + out.getId( node.simulationComponent ) );
		xmlProperty.createChild( "propertyName", "" + node.property.getName() );
		return xmlNode;
	}
	/**
	 * The node is built only when XMLIn resolves the component id, and it reaches valueConsumer
	 * from that callback.
	 */
	private static void propertyNodeFromXml( XMLElement xml, XMLIn inputStream, XMLIn.ParsedObjectConsumer valueConsumer ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );
		float[] position = XMLUtils.toFloats( xml.getFirstChildWithName( "position" ).text );

		XMLElement property = xml.getFirstChildWithName( "property" );
		String objectId = property.getFirstChildWithName( "objectId" ).text;
		String propName = property.getFirstChildWithName( "propertyName" ).text;

		inputStream.get( objectId, obj -> {
			SimulationComponent simulationComponent = ( SimulationComponent ) obj;
			// The property is found again by name on the component, so the saved name must still
			// exist on that component type.
			Property newProperty = simulationComponent.getProperty( propName );
			PropertyNode node = new PropertyNode( simulationComponent, newProperty, position[0], position[1] );

			// The reference is registered before valueConsumer runs, because that call may fill
			// the last NodeList slot, and link lookup by id then needs this node in place.
			inputStream.addReference( nodeId, node );

			valueConsumer.accept( node );
		} );
	}

	/**
	 * Saves the referenced simulation object by its XMLOut id alongside the standard id and
	 * position.
	 */
	private static XMLElement simulationObjectToXml( XMLOut out, SimulationObjectNode node ) {
		XMLElement xmlNode = defaultToXml( out, node, "simulationObject" );
		xmlNode.createChild( "objectId", "" + out.getId( node.simulationObject ) );
		return xmlNode;
	}
	/**
	 * Works like propertyNodeFromXml: the node is built and registered only once XMLIn resolves
	 * objectId, and then passed to valueConsumer.
	 */
	private static void simulationObjectFromXml( XMLElement xml, XMLIn inputStream, XMLIn.ParsedObjectConsumer valueConsumer ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );
		float[] position = XMLUtils.toFloats( xml.getFirstChildWithName( "position" ).text );

		String objectId= xml.getFirstChildWithName( "objectId" ).text;

		inputStream.get( objectId, obj -> {
			SimulationObject simulationComponent = ( SimulationObject ) obj;
			SimulationObjectNode node = new SimulationObjectNode( position[0], position[1], simulationComponent);

			inputStream.addReference( nodeId, node );

			valueConsumer.accept( node );
		} );
	}

	/**
	 * Saves the owning component's id and the method name as text, so the method is matched by
	 * name when loaded.
	 */
	private static XMLElement componentMethodToXml( XMLOut out, ComponentMethod node ) {
		XMLElement xmlNode = defaultToXml( out, node, "componentMethod" );
		xmlNode.createChild( "componentId", "" + out.getId( node.simulationComponent ) );
		xmlNode.createChild( "methodName", "" + node.methodName );
		return xmlNode;
	}
	/**
	 * Deferred like the other object-bound readers; the ComponentMethod is given the resolved
	 * component and the saved method name, registered under its id, and then passed on.
	 */
	private static void componentMethodFromXml( XMLElement xml, XMLIn inputStream, XMLIn.ParsedObjectConsumer valueConsumer ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );
		float[] position = XMLUtils.toFloats( xml.getFirstChildWithName( "position" ).text );

		String objectId = xml.getFirstChildWithName( "componentId" ).text;
		String methodName = xml.getFirstChildWithName( "methodName" ).text;

		inputStream.get( objectId, obj -> {
			SimulationComponent simulationComponent = ( SimulationComponent ) obj;
			ComponentMethod node = new ComponentMethod( position[0], position[1], simulationComponent, methodName);

			inputStream.addReference( nodeId, node );

			valueConsumer.accept( node );
		} );
	}

	/**
	 * Common base for every node writer, giving the element tag, the id attribute and a position
	 * child.
	 */
	private static XMLElement defaultToXml( XMLOut out, LogicNode node, String xmlClassName ){
		XMLElement xmlNode = XMLElement.create( xmlClassName );
		// addObject registers the node with XMLOut; this is what later makes out.getId return the
		// same id when the node's links are written.
		xmlNode.addAttribute( "id", out.addObject( node ) );
		// The position is stored as x and y joined by one space, for example "120.0 45.5", which
		// XMLUtils splits back into numbers on load.
		xmlNode.createChild( "position", "" + node.x.get() + " " + node.y.get() );
		return xmlNode;
	}
	/**
	 * Builds a node of the given class by reflection from the saved position, and registers it
	 * under its saved id.
	 */
	private static LogicNode defaultFromXml( XMLElement xml, XMLIn inputStream, Class<?> aClass) throws ParseException {
		String nodeId = xml.attributeValue( "id" );

		double[] position = XMLUtils.toDoubles( xml.getFirstChildWithName( "position" ).text );

		try{
			// Every class read this way needs a public constructor taking two doubles (x, y);
			// getConstructor finds only public ones.
			LogicNode logicNode = (LogicNode) aClass.getConstructor( double.class, double.class ).newInstance( position[0], position[1]);
			inputStream.addReference( nodeId, logicNode );
			return logicNode;
		}catch ( NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e ){
			e.printStackTrace();
			// Reflection failures are rethrown as a ParseException with offset 0, which
			// readNodesAndLinks catches, and the node is then left out.
			throw new ParseException( e.getLocalizedMessage(), 0 );
		}
	}


	/**
	 * Stores the operator by its enum constant name and the second operand as text.
	 */
	private static XMLElement relationalOperatorToXml( XMLOut out, RelationalOperator node ) {
		XMLElement xmlNode = defaultToXml( out, node, "relationalOperator" );
		xmlNode.createChild( "operator", node.operatorProperty.get().name() );
		xmlNode.createChild( "number", node.number2Property.get().toString() );
		return xmlNode;
	}
	private static LogicNode relationalOperatorFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		RelationalOperator node = ( RelationalOperator ) defaultFromXml( xml, inputStream, RelationalOperator.class);
		// valueOf throws for a name that is not a constant of the enum; the caller's catch then
		// leaves the node out.
		node.operatorProperty.set( RelationalOperator.Operator.valueOf( xml.getFirstChildWithName( "operator" ).text ) );
		node.number2Property.set( Double.parseDouble(xml.getFirstChildWithName( "number" ).text ) );
		return node;
	}
	/**
	 * Saves the operator enum name and both operand values as text.
	 */
	private static XMLElement arithmeticOperatorToXml( XMLOut out, ArithmeticOperator node ) {
		XMLElement xmlNode = defaultToXml( out, node, "arithmeticOperator" );
		xmlNode.createChild( "operator", node.operatorProperty.get().name() );
		xmlNode.createChild( "number1", node.number1Property.get().toString() );
		xmlNode.createChild( "number2", node.number2Property.get().toString() );
		return xmlNode;
	}
	/**
	 * Restores the defaults of both operands after the reflective constructor has built the node.
	 */
	private static LogicNode arithmeticOperatorFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		ArithmeticOperator node = ( ArithmeticOperator ) defaultFromXml( xml, inputStream, ArithmeticOperator.class);
		node.operatorProperty.set( ArithmeticOperator.Operator.valueOf( xml.getFirstChildWithName( "operator" ).text ) );
		node.number1Property.set( Double.parseDouble(xml.getFirstChildWithName( "number1" ).text ) );
		node.number2Property.set( Double.parseDouble(xml.getFirstChildWithName( "number2" ).text ) );
		return node;
	}

	/**
	 * A static method is saved by its declaring class name, method name and parameter type names,
	 * which are enough to look it up again by reflection on load.
	 */
	private static XMLElement staticMethodToXml( XMLOut out, StaticMethod node ) {
		XMLElement xmlNode = defaultToXml( out, node, "staticMethod" );
		Method method = node.method;
		xmlNode.createChild( "class", method.getDeclaringClass().getName() );
		// Whether signal pins exist is derived from outPin: a non-null outPin is saved as "true".
		xmlNode.createChild( "hasSignalPins", "" + (node.outPin != null) );
		xmlNode.createChild( "methodName", method.getName() );
		XMLElement xmlParameters = xmlNode.createChild( "parameters" );
		Class<?>[] parameterTypes = method.getParameterTypes();
		// node.parameters is indexed with the method's parameter positions, so it must have at
		// least one entry for each declared parameter.
		for ( int i = 0; i < parameterTypes.length; i++ ){
			StaticMethod.Parameter p = node.parameters[i];

			XMLElement xmlParameter = xmlParameters.createChild( "parameter" );

			xmlParameter.createChild( "name", p.name );
			xmlParameter.createChild( "type", parameterTypes[i].getName() );
			xmlParameter.createChild( "generateProperty", "" + p.generateProperty );
			// A default value is saved only for a parameter that generates a property, and only if
			// a PropertyType exists for its type and current value.
			if ( p.generateProperty ){
				// When no property type fits, the defaultValue child is left out; the reader
				// expects that child whenever generateProperty is "true", so such a node then
				// fails to load.
				PropertyType propertyType = PropertyType.get( p.type, p.property.get() );
				if ( propertyType != null ){
					XMLElement defaultValue = xmlParameter.createChild( "defaultValue" );
					Object obj = p.property.get();
					XMLElement value = propertyType.writeObject( obj, out );
					defaultValue.children.add( value );
				}
			}
		}
		return xmlNode;
	}
	/**
	 * Unlike the other readers, this one wraps every failure, including class and method lookup,
	 * in a ParseException.
	 */
	private static LogicNode staticMethodFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );
		float[] pos = XMLUtils.toFloats( xml.getFirstChildWithName( "position" ).text );

		try {
			String className = xml.getFirstChildWithName( "class" ).text;
			// Class.forName is enough here because the declaring class is never a primitive;
			// parameter types go through the local forName instead.
			Class<?> methodClazz = Class.forName( className );

			String methodName = xml.getFirstChildWithName( "methodName" ).text;


			List<StaticMethod.Parameter> parameters = new ArrayList<>();
			List<Class<?>> parameterTypes = new ArrayList<>();
			List<XMLElement> xmlParams = xml.getFirstChildWithName( "parameters" ).getChildrenWithName( "parameter" );
			for ( XMLElement xmlParameter : xmlParams ){

				String typeString = xmlParameter.getFirstChildWithName( "type" ).text;
				// A primitive name such as "double" resolves through the map; any other name goes
				// to Class.forName.
				Class<?> clazzParam = forName( typeString );

				boolean generateProperty = "true".equals( xmlParameter.getFirstChildWithName( "generateProperty" ).text );

				// A one-element array lets the lambda below store the value, since a lambda cannot
				// assign a local variable.
				final Object[] defaultValue = new Object[1];
				if ( generateProperty ){
					XMLElement defaultPropertyXml = xmlParameter.getFirstChildWithName( "defaultValue" );
					// The saved default is the single element that the matching PropertyType wrote
					// inside defaultValue.
					XMLElement defaultValueXml = defaultPropertyXml.children.get( 0 );
					// The property type is chosen here from the parameter class alone, with a null
					// value.
					PropertyType propertyType = PropertyType.get( clazzParam, null );
					propertyType.readObject( defaultValueXml, inputStream, ( obj ) -> {
						defaultValue[0] = obj;
					} );
				}
				// defaultValue[0] is read straight after readObject returns, so only a value
				// passed to the consumer during that call reaches the parameter; otherwise it
				// stays null.
				parameters.add( new StaticMethod.Parameter(xmlParameter.getFirstChildWithName( "name" ).text, clazzParam, generateProperty, defaultValue[0]) );

				parameterTypes.add( clazzParam );
			}

			// getMethod needs a public method whose parameter types match the saved list exactly,
			// in the saved order.
			Method method = methodClazz.getMethod( methodName, parameterTypes.toArray( new Class<?>[parameterTypes.size()] ) );

			// parseBoolean yields true only for "true", ignoring case; any other text gives false.
			boolean hasSignalPins = Boolean.parseBoolean( xml.getFirstChildWithName( "hasSignalPins" ).text );
			StaticMethod node = new StaticMethod( pos[0], pos[1], hasSignalPins, method, parameters.toArray( new StaticMethod.Parameter[0] ) );
			inputStream.addReference( nodeId, node );

			return node;
		} catch ( Exception e ){
			e.printStackTrace();
			throw new ParseException( e.getLocalizedMessage(), 0 );
		}
	}

	// Maps primitive type names to their classes, since Class.forName does not resolve them.
	private static final Map<String, Class<?>> primitiveTypeNameMap = new HashMap<>( 32 );
	static {
		primitiveTypeNameMap.put( boolean.class.getName(), boolean.class );
		primitiveTypeNameMap.put( byte.class.getName(), byte.class );
		primitiveTypeNameMap.put( char.class.getName(), char.class );
		primitiveTypeNameMap.put( double.class.getName(), double.class );
		primitiveTypeNameMap.put( float.class.getName(), float.class );
		primitiveTypeNameMap.put( int.class.getName(), int.class );
		primitiveTypeNameMap.put( long.class.getName(), long.class );
		primitiveTypeNameMap.put( short.class.getName(), short.class );
	}
	/**
	 * Checks the primitive map first, because Class.forName throws ClassNotFoundException for
	 * names like "int".
	 */
	private static Class<?> forName( String name ) throws ClassNotFoundException{
		Class<?> result = resolvePrimitiveClassName( name );
		if (result == null)
			return Class.forName( name );
		return result;
	}
	/**
	 * Names longer than eight characters skip the map lookup, since every mapped name is at most
	 * seven long: "int" gives int.class, while "java.lang.String" (16 characters) gives null.
	 */
	public static Class<?> resolvePrimitiveClassName( String name ) {
		Class<?> result = null;
		if (name != null && name.length() <= 8){
			result = primitiveTypeNameMap.get( name );
		}
		return result;
	}

	/**
	 * The value is written through string concatenation and read back with Double.parseDouble.
	 */
	private static XMLElement numberToXml( XMLOut out, NumberNode node ) {
		XMLElement xmlNode = defaultToXml( out, node, "number" );
		xmlNode.createChild( "value", "" + node.numberProperty.get() );
		return xmlNode;
	}
	private static LogicNode numberFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		NumberNode node = ( NumberNode ) defaultFromXml( xml, inputStream, NumberNode.class);

		// For example, a saved "3.25" is restored as 3.25.
		node.numberProperty.set( Double.parseDouble(xml.getFirstChildWithName( "value" ).text ) );
		return node;
	}

	private static XMLElement stringToXml( XMLOut out, StringNode node ) {
		XMLElement xmlNode = defaultToXml( out, node, "string" );
		xmlNode.createChild( "value", "" + node.property.get() );
		return xmlNode;
	}
	/**
	 * The text is put back as is, so a value saved from whitespace-only or empty text comes back
	 * the same.
	 */
	private static LogicNode stringFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		StringNode node = ( StringNode ) defaultFromXml( xml, inputStream, StringNode.class);
		node.property.set( xml.getFirstChildWithName( "value" ).text );
		return node;
	}


	private static XMLElement booleanToXml( XMLOut out, BooleanNode node ) {
		XMLElement xmlNode = defaultToXml( out, node, "boolean" );
		xmlNode.createChild( "value", "" + node.booleanProperty.get() );
		return xmlNode;
	}
	/**
	 * Through parseBoolean, any saved text other than "true" (in any case) sets the node to false.
	 */
	private static LogicNode booleanFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		BooleanNode node = ( BooleanNode ) defaultFromXml( xml, inputStream, BooleanNode.class);
		node.setValue( Boolean.parseBoolean( xml.getFirstChildWithName( "value" ).text ) );
		return node;
	}
	private static XMLElement delayToXml( XMLOut out, Delay delay ) {
		XMLElement xmlNode = defaultToXml( out, delay, "delay" );
		xmlNode.createChild( "duration", "" + delay.durationProperty.get() );

		return xmlNode;
	}
	/**
	 * The duration is saved with its default text form and parsed back as a double.
	 */
	private static LogicNode delayFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		Delay node = ( Delay ) defaultFromXml( xml, inputStream, Delay.class);
		node.durationProperty.set( Double.parseDouble( xml.getFirstChildWithName( "duration" ).text ) );
		return node;
	}

	private static XMLElement externalPropertyToXml( XMLOut out, ExternalProperty externalProperty ) {
		XMLElement xmlNode = defaultToXml( out, externalProperty, "externalProperty" );
		xmlNode.createChild( "propertyName", externalProperty.propertyName );
		xmlNode.createChild( "propertyType", "" + externalProperty.propertyType.getName() );

		return xmlNode;
	}
	/**
	 * If the saved type class cannot be found, null is returned: readNodesAndLinks then fills the
	 * slot with null, and no reference is registered for the id, so this node's links are skipped.
	 */
	private static LogicNode externalPropertyFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );

		double[] position = XMLUtils.toDoubles( xml.getFirstChildWithName( "position" ).text );

		// The property name is restored as saved; only the type class needs resolving.
		String propertyName = xml.getFirstChildWithName( "propertyName" ).text;
		Class propertyType = null;
		try {
			propertyType = Class.forName( xml.getFirstChildWithName( "propertyType" ).text );
		} catch ( ClassNotFoundException e ) {
			e.printStackTrace();
			return null;
		}

		ExternalProperty logicNode = new ExternalProperty( position[0], position[1], propertyName, propertyType );
		inputStream.addReference( nodeId, logicNode );

		return logicNode;
	}

	private static XMLElement getComponentToXml( XMLOut out, GetComponent externalProperty ) {
		XMLElement xmlNode = defaultToXml( out, externalProperty, "getComponent" );
		xmlNode.createChild( "componentType", "" + externalProperty.componentType.getName() );

		return xmlNode;
	}
	/**
	 * Follows externalPropertyFromXml: an unknown component class gives null and no registered
	 * reference, so the node and its links are dropped.
	 */
	private static LogicNode getComponentFromXml( XMLElement xml, XMLIn inputStream ) throws ParseException {
		String nodeId = xml.attributeValue( "id" );

		double[] position = XMLUtils.toDoubles( xml.getFirstChildWithName( "position" ).text );

		Class componentType = null;
		try {
			componentType = Class.forName( xml.getFirstChildWithName( "componentType" ).text );
		} catch ( ClassNotFoundException e ) {
			e.printStackTrace();
			return null;
		}

		// The GetComponent node is rebuilt from the saved position and the resolved component
		// class, and registered under its saved id.
		GetComponent logicNode = new GetComponent( position[0], position[1], componentType );
		inputStream.addReference( nodeId, logicNode );

		return logicNode;
	}


	// Holds nodes that may be parsed asynchronously; isAllSet turns true once every slot has been filled.
	private static class NodeList{
		/**
		 * Slots follow the order of the saved nodes, so nodes[i] belongs to the i-th XML node
		 * element.
		 */
		LogicNode[] nodes;
		int nodesSet = 0;
		boolean isAllSet = false;

		NodeList( int size ) {
			nodes = new LogicNode[size];
			// Checking here makes an empty script complete at once: with size 0, nodesSet 0 equals
			// length 0, so its post-processing runs on its first call.
			isAllSet = nodesSet == nodes.length;
		}

		void set( int i, LogicNode ln ){
			nodes[i] = ln;
			// Every call counts toward nodesSet, including null results, so a failed or
			// unsupported node still lets the list complete.
			nodesSet++;
			isAllSet = nodesSet == nodes.length;
		}
	}
}
