import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GraphAppletTest extends TestWindows
{
	@AfterEach
	void close()
	{
		closeAll();
	}
	
	@Test
	void legendLabelNamesItsSeries() throws Exception
	{
		GraphApplet g = start(null)[0];
		Label[] legend = (Label[]) get(g, "dati_legenda");
		Color[] colors = (Color[]) get(g, "dati_color");
		assertEquals("Room (\u00B0C)", legend[0].getText());
		assertEquals("Evaporator (\u00B0C)", legend[1].getText());
		assertEquals(Color.red, colors[0]);
		assertEquals(colors[1], legend[1].getForeground());
	}
	
	@Test
	void fixedColumnRecordsGiveEachVariableItsValue() throws Exception
	{
		GraphApplet g = start("1700000000|1|  10.0|  50.0|\n1700000060|1|  11.0|  51.0|\n", "flag", "300",
			"graphs", "T", "digital", "false", "names", "A,B", "UM", "C,C", "types", "0,0", "var_indexes", "0,1",
			"bitIndexes", "0,0", "colors", "FF0000,0000FF")[0];
		float[][] y = (float[][]) get(g, "dati_y");
		assertEquals(10f, y[0][0]);
		assertEquals(51f, y[1][1]);
	}
	
	@Test
	void stopOnSecondRecordShadesTheFirst() throws Exception
	{
		GraphApplet g = start("1700000000/000/1.0/2.0/00\n1700000060/100/1.0/2.0/00\n1700000120/000/1.0/2.0/00\n")[0];
		int[][] valid = (int[][]) get(g, "dati_valid");
		assertEquals(2, valid[0][0]);
		assertEquals(0, valid[0][1]);
	}
}
