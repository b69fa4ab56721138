/*
 * Static helpers that treat a JAI RenderedOp as a linear chain, following each node's first source
 * down toward the original image. findOperation locates a node by operation name and an optional
 * "nodeOperation" property, and findOperationSource returns what feeds that node. removeOperation
 * and removeNode unlink one node by rewiring its sinks to its source, and disposeChain releases
 * every node along the chain. Only source 0 is ever followed, so branches hanging off other
 * sources are not searched.
 */
package renlador.images.filter;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.media.jai.RenderedOp;

public class JaiNodes
{
	public static RenderedOp findOperation(RenderedImage image, String operation, String nodeOperation)
	{
		// A plain RenderedImage has no operation chain to search, so null is returned.
		if( ! (image instanceof RenderedOp) ) return null;
		
		RenderedOp node = (RenderedOp)image;
		Object property = null;
		Object value    = null;
		String nodeOp   = "";
		String oper     = "";
		
		while(node != null)
		{
			property = node.getProperty("nodeOperation");
			value = null;
			nodeOp = "";
			
			oper = node.getOperationName();
			
			// The property is read only when a nodeOperation filter is given, and only if the node
			// defines it.
			if(   nodeOperation != null
			   && property.equals(Image.UndefinedProperty) == false)
			{
				nodeOp = (String)node.getProperty("nodeOperation");
			}
			
			if(nodeOperation != null)
			{
				if(    oper.equals(operation)
				    && nodeOp.equals(nodeOperation))
				{
					return node;
				}
			}
			else
			{
				if(oper.equals(operation) ) return node;
			}
			
			// The walk continues through source 0 only while it is another RenderedOp; a plain
			// image or a node without sources ends the search with null.
			if(node.getNumSources() > 0)
			{
				value = node.getSourceObject(0);
				
				if(value instanceof RenderedOp)
				{
					node = (RenderedOp)value;
				}
				else
				{
					node = null;
				}
			}
			else
			{
				node = null;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first source of the matched node, the image the operation is applied to, or null
	 * if nothing matches or the node has no sources.
	 */
	public static Object findOperationSource(RenderedImage image, String operation, String nodeOperation)
	{
		RenderedOp node = findOperation(image, operation, nodeOperation);
		
		if(node == null) return null;
		
		if(node.getNumSources() == 0) return null;
		
		return node.getSourceObject(0);
	}
	
	public static RenderedImage removeOperation(RenderedImage image, String operation, String nodeOperation)
	{
		if( ! (image instanceof RenderedOp) ) return null;
		
		RenderedOp last  = null;
		RenderedOp node  = (RenderedOp)image;
		Object property  = null;
		String nodeOp    = "";
		String oper      = "";
		Object source    = null;
		
        while(node != null)
        {
        		source = null;
        		
        		if(node.getNumSources() == 0)
        		{
        			source = null;
        		}
        		else
        		{
        			source = node.getSourceObject(0);
        		}
        		
        		property = node.getProperty("nodeOperation");
				nodeOp = "";
				
				oper = node.getOperationName();
				
				if(   nodeOperation != null
				   && property.equals(Image.UndefinedProperty) == false)
				{
					nodeOp = (String)node.getProperty("nodeOperation");
				}
				
				boolean isNeeded = false;
				
				if(nodeOperation != null)
				{
					if(    oper.equals(operation)
					    && nodeOp.equals(nodeOperation))
					{
						isNeeded = true;
					}
				}
				else if(oper.equals(operation)) isNeeded = true;
				
				if(isNeeded == true)
					{
					// Each consumer of the matched node is cast to RenderedOp and gets the node's
					// own source in slot 0, cutting the node out of the chain.
					Vector sinks = node.getSinks();
						
						if(sinks != null)
						{
							for(int i=0; i<sinks.size(); i++)
							{
								RenderedOp sink = (RenderedOp)sinks.elementAt(i);
								sink.setSource(source, 0);
							}
						}
						
						// A match below the head leaves the head in place, so it is returned; if
						// the head matched, its source becomes the new head. For chain A over B
						// over C, removing A returns B, while removing B rewires A to C and
						// returns A, so callers must use the return value.
						if(last != null) return image;
						else             return (RenderedImage)source;
					}
				
				// Step to the source node
				last = node;
				
				if(source instanceof RenderedOp) node = (RenderedOp)source;
				else                             node = null;
			}
			
			// No match leaves the chain untouched and returns it as given.
			return image;
	}
	
	/**
	 * Same unlinking as removeOperation, but the node is chosen by equals against check instead of
	 * by name; a null check leaves the chain alone.
	 */
	public static RenderedImage removeNode(RenderedImage image, RenderedOp check)
	{
		if( ! (image instanceof RenderedOp) ) return null;
		if(check == null) return image;
		
		RenderedOp last  = null;
		RenderedOp node  = (RenderedOp)image;
		Object source    = null;
		
        while(node != null)
        {
    		source = null;
    		
    		if(node.getNumSources() == 0)
    		{
    			source = null;
    		}
    		else
    		{
    			source = node.getSourceObject(0);
    		}
    		
			boolean isNeeded = false;
			
			if(node.equals(check) )
			{
				isNeeded = true;
			}
						
			if(isNeeded == true)
				{
				Vector sinks = node.getSinks();
					
					if(sinks != null)
					{
						for(int i=0; i<sinks.size(); i++)
						{
							RenderedOp sink = (RenderedOp)sinks.elementAt(i);
							sink.setSource(source, 0);
						}
					}
					
					if(last != null) return image;
					else             return (RenderedImage)source;
				}
			
			// Step to the source node
			last = node;
			
			if(source instanceof RenderedOp) node = (RenderedOp)source;
			else                             node = null;
		}
		
		return image;
	}
	
	/**
	 * Disposes each node from the head down source 0; the next node is read before dispose so the
	 * walk can continue after the current node is released.
	 */
	public static void disposeChain(RenderedImage image)
	{
		if( ! (image instanceof RenderedOp) ) return;
		
		RenderedOp node  = (RenderedOp)image;
		RenderedOp next  = null;
		Object source    = null;
		
        while(node != null)
        {
    		next = null;
    		
    		if(node.getNumSources() == 0)
    		{
    			next = null;
    		}
    		else
    		{
    			source = node.getSourceObject(0);
    			
    			if(source instanceof RenderedOp) next = (RenderedOp)source;
    		}
    		
    		node.dispose();
    		node = next;
		}
	}
}
