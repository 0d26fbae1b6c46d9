/*
 * Holds pushed items in a growable array behind synchronized push, pop, peek and isEmpty. push
 * appends at m_tail and resizes, compacting out the null slots that pops leave. pop and peek look
 * near the tail, not the head, taking the first filled slot at most m_min_capacity + 1 places
 * behind the tail.
 */
package com.sydetro.imagepicker;

public class ImageQueue<Item>
{
	int m_min_capacity;
	int m_items_count;
	int m_tail;
	Item [] m_items;

	public ImageQueue(int size)
	{
		m_min_capacity = size;
		//cast to (Object) for generics
		Object [] items = new Object[m_min_capacity];
		//cast to Item []
		m_items = (Item []) items;
		m_items_count = 0;
		m_tail = 0;
	}

	private void resize(int new_size)
	{
		//using (Object) for generics
		Object [] new_array = new Object[new_size];
		int array_size = m_items.length;
		int new_item_ix = 0;
		for(int i=0; i < array_size; i++)
		{
			if(m_items[i]  != null)
			{
				new_array[new_item_ix]  = m_items[i];
				new_item_ix++;
			}
		}
		//cast back to Item []
		m_items = (Item []) new_array;
		//set queue tail
		m_tail = new_item_ix;
	}

	synchronized void push(Item item)
	{
		m_items_count++;
		//Resize array if needed
		int array_size = m_items.length;
		// For example, a 4-slot array holding 4 items: the fifth push makes the count 5, grows the
		// array to 10 slots, compacts it and appends at 4. The array halves once live items fall
		// below a quarter of its length, but only while more than m_min_capacity remain.
		if(m_tail >= array_size)
		{
			resize(m_items_count * 2);
		}
		else if(m_items_count > m_min_capacity && m_items_count < array_size / 4)
		{
			resize(array_size / 2);
		}
		//Add new item
		m_items[m_tail++] = item;
	}


	private int findTopOfVisibleItems()
	{
		// For example, m_min_capacity 10 and tail 25 start the search at 14. If slots from there
		// to the end are empty, it scans back toward 1, and returns 0 when nothing is found.
		int top_index = Math.max(m_tail - m_min_capacity - 1, 0);
		int array_size = m_items.length;
		for(int i = top_index; i < array_size; i++)
		{
			if(m_items[i] != null)
			{
				return i;
			}
		}

		top_index = Math.max(m_tail - m_min_capacity - 1, 0);
		for(int i = top_index; i > 0; i--)
		{
			if(m_items[i] != null)
			{
				return i;
			}
		}
		return 0;
	}

	synchronized Item pop()
	{
		int top_index = findTopOfVisibleItems();
		Item item = m_items[top_index];
		m_items[top_index] = null;
		m_items_count--;
		return item;
	}

	synchronized Item peek()
	{
		int top_index = findTopOfVisibleItems();
		return m_items[top_index];
	}

	synchronized boolean isEmpty()
	{
		return (m_items_count == 0);
	}
}
