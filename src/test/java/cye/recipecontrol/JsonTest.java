package cye.recipecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
	@Test
	void keyOrderWholeNumbersAndEscapesSurviveARoundTrip() {
		String text = "{\"z\":{\"b\":1,\"a\":[2.5,true,null]},\"a\":\"q\\\"\\\\\\n\\u0001\"}";
		Map<?, ?> parsed = (Map<?, ?>) Json.parse(text);
		assertEquals(List.of("z", "a"), List.copyOf(parsed.keySet()));
		assertEquals(1L, ((Map<?, ?>) parsed.get("z")).get("b"));
		assertEquals("q\"\\\n\u0001", parsed.get("a"));
		assertEquals(text, Json.stringify(parsed));
	}

	@Test
	void brokenTextThrowsWithItsPosition() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"a\": }"));
		assertTrue(e.getMessage().contains("позиції 6"), e.getMessage());
	}
}
